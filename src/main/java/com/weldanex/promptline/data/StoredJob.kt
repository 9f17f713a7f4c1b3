package com.weldanex.promptline.data

/**
 * Job body stays raw JSON text; only id and createdAt are typed.
 */
data class StoredJob(
    val id: String,
    val createdAt: Long,
    val json: String
)
