package com.weldanex.promptline.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Input of a job. Everything but [provider] is optional; fields left at their default
 * are not written when serialized.
 */
@Serializable
data class JobInput(
    val provider: String,
    val prompt: String = "",
    val title: String = "",
    val source: String = "Android",
    val images: List<String> = emptyList(),
    val model: String = "",
    val thinking: String = "",
    val tool: String = "",
    val sketch: Sketch? = null,
    val chatUrl: String = "",
    val session: String = "",
    val profile: Int? = null,
    val dryRun: Boolean = false,
    val closeTab: Boolean? = null, // null = omitted
    val keepTab: Boolean = false,
    val timeoutMs: Long = 0,
    val callbackUrl: String = "",
    val meta: JsonElement? = null,
)
