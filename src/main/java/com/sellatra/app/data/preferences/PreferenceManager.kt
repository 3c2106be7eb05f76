/*
 * Stores seven call-protection settings in the Preferences DataStore reached through the given
 * context, and exposes each one as a Flow of its current value. Every flow maps the same store
 * data and puts in a fixed default while its key has never been written, so readers get a value
 * before any setter runs. Each setter is a suspending edit that writes one key atomically, and the
 * matching flow then emits the new value.
 */
package com.sellatra.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PreferenceManager(private val context: Context) {

    /**
     * Saved values are found by these key names, so renaming a key leaves earlier saved values
     * unread and its flow falls back to its default.
     */
    companion object {
        val PROTECTION_MODE = stringPreferencesKey("protection_mode")
        val BLOCK_PRIVATE = booleanPreferencesKey("block_private")
        val SMS_CHALLENGE_ENABLED = booleanPreferencesKey("sms_challenge_enabled")
        val TEMPORARY_AUTH_DURATION = intPreferencesKey("temporary_auth_duration") // in minutes
        val REINCIDENCE_ENABLED = booleanPreferencesKey("reincidence_enabled")
        val REINCIDENCE_CALLS_LIMIT = intPreferencesKey("reincidence_calls_limit")
        val REINCIDENCE_MINUTES = intPreferencesKey("reincidence_minutes")
    }

    /**
     * Defaults to "PROTEGIDO" until a mode is set; setProtectionMode stores any string unchecked,
     * so readers may see values other than the default.
     */
    val protectionModeFlow: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[PROTECTION_MODE] ?: "PROTEGIDO" }

    val blockPrivateFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[BLOCK_PRIVATE] ?: true }

    val smsChallengeEnabledFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[SMS_CHALLENGE_ENABLED] ?: true }

    /**
     * Unset reads as 10, which the key's comment gives as minutes.
     */
    val temporaryAuthDurationFlow: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[TEMPORARY_AUTH_DURATION] ?: 10 }

    val reincidenceEnabledFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[REINCIDENCE_ENABLED] ?: true }

    /**
     * The defaults 2 here and 5 below apply separately, so setting only one of these keys leaves
     * the other at its default.
     */
    val reincidenceCallsLimitFlow: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[REINCIDENCE_CALLS_LIMIT] ?: 2 }

    val reincidenceMinutesFlow: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[REINCIDENCE_MINUTES] ?: 5 }

    suspend fun setProtectionMode(mode: String) {
        context.dataStore.edit { preferences ->
            preferences[PROTECTION_MODE] = mode
        }
    }

    suspend fun setBlockPrivate(block: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[BLOCK_PRIVATE] = block
        }
    }

    suspend fun setSmsChallengeEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[SMS_CHALLENGE_ENABLED] = enabled
        }
    }

    /**
     * No range check: zero or negative minutes are stored as given.
     */
    suspend fun setTemporaryAuthDuration(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[TEMPORARY_AUTH_DURATION] = minutes
        }
    }

    suspend fun setReincidenceEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[REINCIDENCE_ENABLED] = enabled
        }
    }

    suspend fun setReincidenceCallsLimit(limit: Int) {
        context.dataStore.edit { preferences ->
            preferences[REINCIDENCE_CALLS_LIMIT] = limit
        }
    }

    suspend fun setReincidenceMinutes(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[REINCIDENCE_MINUTES] = minutes
        }
    }
}
