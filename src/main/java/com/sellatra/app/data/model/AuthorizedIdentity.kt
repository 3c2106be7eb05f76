/*
 * Room row for a named identity, with all nicknames held in one string; new rows start active.
 */
package com.sellatra.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "authorized_identities")
data class AuthorizedIdentity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mainName: String,
    val nicknames: String,
    val isActive: Boolean = true
)
