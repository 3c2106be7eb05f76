/*
 * Permanently trusted number keyed by itself; source defaults to "Manual" and addedAt to creation
 * time.
 */
package com.sellatra.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trusted_numbers")
data class TrustedNumber(
    @PrimaryKey val number: String,
    val name: String,
    val source: String = "Manual",
    val addedAt: Long = System.currentTimeMillis()
)
