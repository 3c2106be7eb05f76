/*
 * Defines the Room database over five entity tables and hands out one shared instance per process,
 * from which callers get the four DAOs. The first getDatabase call builds it; later calls return
 * the cached instance.
 */
package com.sellatra.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.sellatra.app.data.dao.CallLogDao
import com.sellatra.app.data.dao.ChallengeDao
import com.sellatra.app.data.dao.IdentityDao
import com.sellatra.app.data.dao.WhitelistDao
import com.sellatra.app.data.model.AuthorizedIdentity
import com.sellatra.app.data.model.CallEvent
import com.sellatra.app.data.model.Challenge
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.data.model.TrustedNumber

@Database(
    entities = [
        TrustedNumber::class,
        AuthorizedIdentity::class,
        TemporaryAccess::class,
        Challenge::class,
        CallEvent::class
    ],
    version = 5,
    exportSchema = false
)
abstract class FalaDatabase : RoomDatabase() {
    abstract fun whitelistDao(): WhitelistDao
    abstract fun identityDao(): IdentityDao
    abstract fun challengeDao(): ChallengeDao
    abstract fun callLogDao(): CallLogDao

    companion object {
        @Volatile
        private var INSTANCE: FalaDatabase? = null

        fun getDatabase(context: Context): FalaDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance is built,
            // and the re-check inside synchronized stops two threads that both saw null from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context is passed so the singleton keeps no Activity alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    FalaDatabase::class.java,
                    "falaai_database"
                )
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
