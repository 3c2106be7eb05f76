package com.sellatra.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.sellatra.app.data.FalaDatabase
import com.sellatra.app.data.preferences.PreferenceManager

/**
 * Holds the app-wide database and settings that the service, the SMS receiver and the ViewModel
 * share, and creates the channel of the blocked-call notifications.
 */
class FalaApplication : Application() {

    val database: FalaDatabase by lazy { FalaDatabase.getDatabase(this) }
    val preferenceManager: PreferenceManager by lazy { PreferenceManager(this) }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            "fala_ai_blocked_calls",
            "Chamadas bloqueadas",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
