/*
 * Saves, reads and removes the challenge record for a phone number.
 */
package com.sellatra.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sellatra.app.data.model.Challenge

@Dao
interface ChallengeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChallenge(challenge: Challenge)

    /**
     * number is Challenge's primary key, so at most one row can match and REPLACE overwrites any
     * earlier one.
     */
    @Query("SELECT * FROM challenges WHERE number = :number ORDER BY timestamp DESC LIMIT 1")
    suspend fun getChallenge(number: String): Challenge?
    
    @Query("DELETE FROM challenges WHERE number = :number")
    suspend fun deleteChallenge(number: String)
}
