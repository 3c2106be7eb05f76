/*
 * Time-limited access grant keyed by number; expiresAt has no default and must be supplied.
 */
package com.sellatra.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "temporary_access")
data class TemporaryAccess(
    @PrimaryKey val number: String,
    val authorizedName: String,
    val startedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long
)
