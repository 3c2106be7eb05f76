/*
 * Challenge outcome keyed by the number itself, so each number keeps one row; attempts starts at
 * 1.
 */
package com.sellatra.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "challenges")
data class Challenge(
    @PrimaryKey val number: String,
    val timestamp: Long = System.currentTimeMillis(),
    val responseText: String?,
    val result: String,
    val attempts: Int = 1
)
