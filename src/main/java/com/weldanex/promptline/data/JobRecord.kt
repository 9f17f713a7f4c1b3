/*
 * Holds one job as an immutable serializable record: the request fields, its lifecycle status and
 * phase, and flags tracking progress on prompt and send. The companion builds a fresh record from
 * a JobInput, and retry returns it to that starting state.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Defaulted fields, including createdAt's clock read, are filled when a record is built without
 * them or when the decoded JSON omits them.
 */
@Serializable
data class JobRecord(
    val id: String,
    val provider: String,
    val prompt: String = "",
    val title: String = "",
    val source: String = "",
    val images: List<String> = emptyList(),
    val model: String = "",
    val thinking: String = "",
    val tool: String = "",
    val sketch: Sketch? = null,
    val chatUrl: String = "",
    val session: String = "",
    val profile: Int = 0,
    val dryRun: Boolean = false,
    val closeTab: Boolean? = null,
    val keepTab: Boolean = false,
    val timeoutMs: Long = 0,
    val callbackUrl: String = "",
    val meta: JsonElement? = null,
    val status: String = "queued",
    val attempts: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val notBefore: Long = 0,
    val tabId: String? = null,
    val phase: String = "Queued",
    val observedChatUrl: String = "",
    val promptFilled: Boolean = false,
    val attachmentsDelivered: Boolean = false,
    val sendEnabled: Boolean = false,
    val sendAttempted: Boolean = false,
    val sendClicked: Boolean = false,
    val sendConfirmed: Boolean = false,
    val result: JobResult? = null,
    val error: String? = null,
    val log: List<String> = emptyList(),
) {
    /**
     * Only the "queued" and "running" status strings count as active; any other value, including
     * an unrecognised one, reads as inactive.
     */
    val active: Boolean get() = status == "queued" || status == "running"

    /**
     * This resets attempts, timing, tab, phase, progress flags, result and error, while the
     * request fields, createdAt and log are kept.
     */
    fun retry(): JobRecord = copy(
        status = "queued",
        attempts = 0,
        startedAt = null,
        finishedAt = null,
        notBefore = 0,
        tabId = null,
        phase = "Queued",
        promptFilled = false,
        attachmentsDelivered = false,
        sendEnabled = false,
        sendAttempted = false,
        sendClicked = false,
        sendConfirmed = false,
        result = null,
        error = null,
    )

    companion object {
        // The title and source are trimmed and then capped, so a 250-character title keeps its
        // first 200 characters. The session is only trimmed, and prompt and chatUrl are copied
        // unchanged.
        fun from(input: JobInput, id: String, profile: Int): JobRecord = JobRecord(
            id = id,
            provider = input.provider,
            prompt = input.prompt,
            title = input.title.trim().take(200),
            source = input.source.trim().take(100),
            images = input.images,
            model = input.model,
            thinking = input.thinking,
            tool = input.tool,
            sketch = input.sketch,
            chatUrl = input.chatUrl,
            session = input.session.trim(),
            profile = profile,
            dryRun = input.dryRun,
            closeTab = input.closeTab,
            keepTab = input.keepTab,
            timeoutMs = input.timeoutMs,
            callbackUrl = input.callbackUrl,
            meta = input.meta,
        )
    }
}
