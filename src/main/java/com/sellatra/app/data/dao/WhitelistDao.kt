/*
 * Handles permanently trusted numbers and time-limited access grants. Trusted numbers can be
 * watched as a Flow or read once. Grants are keyed by number, so inserting one replaces any
 * earlier grant for that number. Every time-based query takes the current time from the caller.
 */
package com.sellatra.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sellatra.app.data.model.TemporaryAccess
import com.sellatra.app.data.model.TrustedNumber
import kotlinx.coroutines.flow.Flow

@Dao
interface WhitelistDao {
    @Query("SELECT * FROM trusted_numbers")
    fun getAllTrustedNumbers(): Flow<List<TrustedNumber>>

    @Query("SELECT * FROM trusted_numbers")
    suspend fun getAllTrustedNumbersSync(): List<TrustedNumber>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrustedNumber(trustedNumber: TrustedNumber)

    @Delete
    suspend fun deleteTrustedNumber(trustedNumber: TrustedNumber)
    
    @Query("SELECT * FROM trusted_numbers WHERE number = :number LIMIT 1")
    suspend fun getTrustedNumber(number: String): TrustedNumber?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemporaryAccess(temporaryAccess: TemporaryAccess)

    /**
     * A grant is active only while expiresAt is strictly after currentTime. cleanExpiredAccesses
     * deletes exactly the other rows.
     */
    @Query("SELECT * FROM temporary_access WHERE number = :number AND expiresAt > :currentTime LIMIT 1")
    suspend fun getActiveTemporaryAccess(number: String, currentTime: Long): TemporaryAccess?
    
    @Query("DELETE FROM temporary_access WHERE expiresAt <= :currentTime")
    suspend fun cleanExpiredAccesses(currentTime: Long)
    
    @Query("DELETE FROM temporary_access WHERE number = :number")
    suspend fun deleteTemporaryAccess(number: String)

    /**
     * currentTime is fixed when the Flow is created, so grants that expire later stay in its
     * emissions until it is requested again with a newer time.
     */
    @Query("SELECT * FROM temporary_access WHERE expiresAt > :currentTime ORDER BY expiresAt DESC")
    fun getActiveTemporaryAccesses(currentTime: Long): Flow<List<TemporaryAccess>>
}
