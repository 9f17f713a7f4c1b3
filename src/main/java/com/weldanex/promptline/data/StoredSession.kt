package com.weldanex.promptline.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A remembered conversation URL under its session key; updated is the time of the write. */
@Entity(tableName = "sessions")
data class StoredSession(
    @PrimaryKey val name: String,
    val url: String,
    val updated: Long = System.currentTimeMillis(),
)
