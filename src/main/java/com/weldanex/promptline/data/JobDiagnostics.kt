/*
 * Builds, stores and reads back a size-capped JSON diagnostics report for one job. report
 * sanitizes events newest first through bounded, which drops keys listed in privateKeys, caps
 * depth, entry counts and string lengths, and sends error strings through redact. The job section
 * holds only metadata: the prompt and attachments appear as a length and a count. Whole events are
 * then dropped, oldest first, until the report fits MAX_FILE_BYTES. write saves through a
 * temporary file and a move, and events reads the file back, giving an empty list whenever it
 * cannot.
 */
package com.weldanex.promptline.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Bounded, metadata-only persistent diagnostics for one dispatch. */
object JobDiagnostics {
    const val MAX_EVENTS = 120
    private const val MAX_FILE_BYTES = 512 * 1024
    private val json = Json { prettyPrint = true }
    private val privateKeys = setOf(
        "prompt", "reply", "text", "html", "cookies", "cookie", "attachments",
        "meta", "callbackUrl", "chatUrl", "session"
    )

    fun file(directory: File, id: String): File {
        // The pattern allows no dot or path separator, so the resulting name always sits directly
        // inside directory.
        require(id.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid job ID" }
        return File(directory, "promptline-$id-log.json")
    }

    fun events(file: File): List<JsonObject> = runCatching {
        // Missing or oversized files, a non-object root, a missing "events" key and any parse
        // error all give an empty list. Non-object entries are dropped and only the last
        // MAX_EVENTS are kept.
        if (!file.exists() || file.length() > MAX_FILE_BYTES) return emptyList()
        json.parseToJsonElement(file.readText()).jsonObject["events"]
            ?.jsonArray?.mapNotNull { it as? JsonObject }?.takeLast(MAX_EVENTS) ?: emptyList()
    }.getOrDefault(emptyList())

    fun report(job: JobRecord, environment: JsonObject, events: List<JsonObject>): JsonObject {
        val sanitizedEvents = mutableListOf<JsonElement>()
        var used = 0
        // Keep the newest events within three quarters of the file limit
        for (event in events.takeLast(MAX_EVENTS).asReversed()) {
            // Passing job means string values under "error" or "probeError" keys are redacted.
            val sanitized = bounded(event, job = job)
            val bytes = json.encodeToString(JsonElement.serializer(), sanitized).toByteArray().size
            if (used + bytes > MAX_FILE_BYTES * 3 / 4) break
            sanitizedEvents.add(0, sanitized)
            used += bytes
        }
        var result = buildJsonObject {
            put("format", "promptline-job-diagnostics-v1")
            put("exportedAt", System.currentTimeMillis())
            put("environment", bounded(environment))
            put("job", buildJsonObject {
                put("id", job.id); put("provider", job.provider); put("status", job.status)
                put("phase", job.phase.take(160)); put("attempts", job.attempts); put("createdAt", job.createdAt)
                job.startedAt?.let { put("startedAt", it) }; job.finishedAt?.let { put("finishedAt", it) }
                // Only the prompt length and the image count are recorded, never their content.
                put("promptCharacters", job.prompt.length); put("attachmentCount", job.images.size)
                put("model", job.model.take(160)); put("thinking", job.thinking.take(160)); put("tool", job.tool.take(160))
                put("dryRun", job.dryRun); put("promptFilled", job.promptFilled)
                put("attachmentsDelivered", job.attachmentsDelivered); put("sendEnabled", job.sendEnabled)
                put("sendAttempted", job.sendAttempted); put("sendClicked", job.sendClicked); put("sendConfirmed", job.sendConfirmed)
                job.error?.let { put("error", redact(it, job).take(1024)) }
            })
            put("events", JsonArray(sanitizedEvents.toList()))
        }
        // Per-event sizes ignore the environment, the job block and the extra indentation inside
        // the report, so the total can still exceed the limit. Index 0 is the oldest event. If
        // environment and job alone are too large, the report is returned oversized.
        while (json.encodeToString(JsonObject.serializer(), result).toByteArray().size > MAX_FILE_BYTES &&
            sanitizedEvents.isNotEmpty()) {
            sanitizedEvents.removeAt(0)
            result = JsonObject(result + ("events" to JsonArray(sanitizedEvents.toList())))
        }
        return result
    }

    fun write(file: File, report: JsonObject) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory, so the move is a rename that replaces the
        // old report in one step; the fallback move without ATOMIC_MOVE is not atomic.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(json.encodeToString(JsonObject.serializer(), report))
        try {
            Files.move(
                temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Beyond depth 8 values become null. Objects drop private keys before keeping 40 entries, with
     * key names cut to 80 characters. Arrays keep 64 items and pass on their parent key. Strings
     * are capped at 1024 characters. Numbers, booleans and null pass through unchanged.
     */
    private fun bounded(value: JsonElement, depth: Int = 0, job: JobRecord? = null, key: String = ""): JsonElement = when {
        depth >= 8 -> JsonNull
        value is JsonObject -> JsonObject(value.entries
            .filterNot { it.key in privateKeys }.take(40)
            .associate { it.key.take(80) to bounded(it.value, depth + 1, job, it.key) })
        value is JsonArray -> JsonArray(value.take(64).map { bounded(it, depth + 1, job, key) })
        value is JsonPrimitive && value.isString -> JsonPrimitive(
            (if (job != null && key in setOf("error", "probeError")) redact(value.content, job) else value.content).take(1024)
        )
        else -> value
    }

    private fun redact(value: String, job: JobRecord): String {
        var result = value
        listOf(
            job.prompt, job.result?.text.orEmpty(),
            job.chatUrl, job.observedChatUrl, job.callbackUrl
        ).plus(job.images).forEach { secret ->
            if (secret.isNotBlank()) result = result.replace(secret, "[redacted]")
        }
        return result.replace(Regex("https?://[^\\s]+"), "[url]")
    }
}
