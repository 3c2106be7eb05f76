/*
 * Logged call decision: the number, the time, whether it was allowed, the deciding rule, and the
 * SIM slot (default 0).
 */
package com.sellatra.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_events")
data class CallEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isAllowed: Boolean,
    val ruleResponsible: String,
    val simSlot: Int = 0
)
