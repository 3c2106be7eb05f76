/*
 * Keeps the call_events log: a newest-first Flow, inserts, a full wipe, and a count of rejected
 * calls.
 */
package com.sellatra.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sellatra.app.data.model.CallEvent
import kotlinx.coroutines.flow.Flow

@Dao
interface CallLogDao {
    @Query("SELECT * FROM call_events ORDER BY timestamp DESC")
    fun getAllEvents(): Flow<List<CallEvent>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(callEvent: CallEvent)

    @Query("DELETE FROM call_events")
    suspend fun clearHistory()

    /**
     * isAllowed = 0 matches false, and the timestamp comparison is strict, so an event at exactly
     * sinceTime is not counted.
     */
    @Query("SELECT COUNT(*) FROM call_events WHERE number = :number AND isAllowed = 0 AND timestamp > :sinceTime")
    suspend fun getBlockedCallsCountSince(number: String, sinceTime: Long): Int
}
