package com.sellatra.app.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's single settings store, read and written by PreferenceManager.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
