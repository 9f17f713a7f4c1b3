/*
 * Room entity for the "jobs" table, keyed by id; createdAt is stored in column "nonce".
 */
package com.weldanex.promptline.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "jobs")
data class StoredJob(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "nonce") val createdAt: Long,
    val json: String
)
