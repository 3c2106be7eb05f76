/*
 * Manages authorized identities: a name-sorted live Flow, a one-shot read of active rows,
 * insert-or-replace and delete.
 */
package com.sellatra.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sellatra.app.data.model.AuthorizedIdentity
import kotlinx.coroutines.flow.Flow

@Dao
interface IdentityDao {
    @Query("SELECT * FROM authorized_identities ORDER BY mainName ASC")
    fun getAllIdentities(): Flow<List<AuthorizedIdentity>>

    /**
     * Only rows with isActive = 1 are returned, and the list is empty when none are active.
     */
    @Query("SELECT * FROM authorized_identities WHERE isActive = 1")
    suspend fun getActiveIdentitiesSync(): List<AuthorizedIdentity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIdentity(identity: AuthorizedIdentity)

    @Delete
    suspend fun deleteIdentity(identity: AuthorizedIdentity)
}
