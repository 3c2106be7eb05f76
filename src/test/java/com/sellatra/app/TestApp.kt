package com.sellatra.app

import androidx.datastore.preferences.core.edit
import com.sellatra.app.data.preferences.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * The app as Robolectric started it, with its database and settings emptied: the database and the
 * DataStore are process-wide singletons that outlive a single test.
 */
fun freshApp(): FalaApplication {
    val app = RuntimeEnvironment.getApplication() as FalaApplication
    // Room refuses clearAllTables on the main thread, so the wipe runs on IO.
    runBlocking(Dispatchers.IO) {
        app.database.clearAllTables()
        // An empty DataStore makes every setting read its default again.
        app.dataStore.edit { it.clear() }
    }
    return app
}
