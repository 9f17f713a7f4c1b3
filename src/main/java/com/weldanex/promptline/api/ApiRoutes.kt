/*
 * Routes local HTTP API requests under /api to the service's job queue, browser tabs, settings and
 * repository, and answers each one with JSON. handle splits the path into decoded segments,
 * requires "api" as the first segment, then branches on the second segment and the HTTP method.
 * Any combination it does not match throws ApiError 404. All routing runs on the main dispatcher,
 * and file reads and writes move to the IO dispatcher. The top-level helpers look up jobs or build
 * the plain {"ok": …} reply.
 */
package com.weldanex.promptline.api

import android.graphics.Bitmap
import android.util.Base64
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.JobJson
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.string
import com.weldanex.promptline.queue.JobQueue
import com.weldanex.promptline.service.PromptlineService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Throws ApiError 404 when queue.get returns null. Some callers use it only as an existence check
 * and ignore the returned job.
 */
private fun jobById(queue: JobQueue, id: String) = queue.get(id) ?: throw ApiError(404, "Job not found")

/**
 * Builds {"ok": value}. The DELETE job route passes whatever Boolean queue.remove returns.
 */
private fun okJson(value: Boolean = true) = buildJsonObject { put("ok", value) }

private fun jobJson(job: JobRecord) = JobJson.public(job)

/** Dispatches local HTTP API requests to the service. */
class ApiRoutes(private val service: PromptlineService) {
    // ignoreUnknownKeys lets a job body carry fields that JobInput does not declare without
    // failing the decode. encodeDefaults keeps default-valued properties in anything this instance
    // encodes.
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    // Every branch returns a JsonElement. require failures throw IllegalArgumentException rather
    // than ApiError, so their status depends on the caller.
    suspend fun handle(request: ApiRequest): JsonElement = withContext(Dispatchers.Main) {
        // Empty segments are dropped before decoding, so "/api/jobs/" and "//api//jobs" both
        // become ["api", "jobs"].
        val parts = request.path.split('/').filter { it.isNotEmpty() }.map(LocalHttpServer::decode)
        val body = request.body
        val queue = service.queue
        // take(1) of an empty list is empty, so a bare "/" also gets 404 here.
        if (parts.take(1) != listOf("api")) throw ApiError(404, "Not found")
        when (parts.getOrNull(1)) {
            "health" -> {
                if (request.method != "GET") throw ApiError(404, "Not found")
                // configError is always null on this platform. queueReady reflects the queue's
                // current ready flag.
                buildJsonObject { put("ok", true); put("platform", "android"); put("configError", JsonNull); put("queueReady", queue.ready.value) }
            }
            "config" -> when (request.method) {
                "GET" -> service.settings.value.raw
                "PUT" -> service.saveSettings(body.toString(), false).also { if (it) service.restartApiSoon() }.let { service.settings.value.raw }
                "POST" -> { require(parts.getOrNull(2) == "reload"); service.saveSettings(service.repository.settings().text(), false).also { if (it) service.restartApiSoon() }.let { okJson() } }
                else -> throw ApiError(404, "Not found")
            }
            "jobs" -> if (parts.size == 2 && request.method == "GET") {
                // With no status query, null != false keeps every job. With "queued,running", only
                // jobs whose status exactly equals one of the comma-separated values are kept;
                // spaces are not trimmed.
                queue.jobs.value.filter { request.query["status"]?.split(',')?.contains(it.status) != false }
                    .let { JsonArray(it.map { job -> JobJson.public(job, true) }) }
            } else if (parts.size == 2 && request.method == "POST") {
                // Images sent as base64 are imported to temporary files, removed once the job is queued.
                val temporary = mutableListOf<String>()
                // The finally block deletes the imported files whether decoding and queue.add
                // succeed or throw.
                try {
                    // String entries pass through unchanged as paths. Object entries are written
                    // out by importBase64, and the path it returns is both used and recorded for
                    // deletion.
                    val images = body["images"]?.jsonArray?.map { item ->
                        when (item) { is JsonPrimitive -> item.content; else -> service.repository.importBase64(item.jsonObject).also(temporary::add) }
                    } ?: emptyList()
                    // Adding the "images" pair to the body map replaces any original images array
                    // with the resolved path list before decoding.
                    val input = json.decodeFromJsonElement(JobInput.serializer(), JsonObject(body + ("images" to JsonArray(images.map(::JsonPrimitive)))))
                    val job = queue.add(input)
                    jobJson(job)
                } finally { temporary.forEach { java.io.File(it).delete() } }
            } else if (parts.size == 3 && request.method == "GET") jobJson(jobById(queue, parts[2]))
            else if (parts.size == 3 && request.method == "DELETE") okJson(queue.remove(parts[2]))
            else if (parts.size == 5 && parts[3] == "images" && request.method == "GET") {
                val job = jobById(queue, parts[2])
                // A non-numeric index gives 404. A negative or too-large index makes getOrNull
                // return null, which gives the same 404 on the next lines.
                val index = parts[4].toIntOrNull() ?: throw ApiError(404, "Image not found")
                val path = job.result?.images?.getOrNull(index)
                // A null result, a missing path or a null from resultFile all give "Image not
                // found".
                val file = path?.let(service.repository::resultFile) ?: throw ApiError(404, "Image not found")
                withContext(Dispatchers.IO) {
                    buildJsonObject {
                        put("name", file.name); put("path", file.path)
                        // The whole file is read into memory and encoded as a single base64 line
                        // with no line breaks.
                        put("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                    }
                }
            } else {
                if (parts.size != 4) throw ApiError(404, "Not found")
                // This is only an existence check, so an unknown id gets 404 before the sub-action
                // or method is examined.
                val id = parts[2]; jobById(queue, id)
                when (parts[3]) {
                    "wait" -> { require(request.method == "GET")
                        // The timeout is clamped to 0..300000. For example, timeout=900000 becomes
                        // 300000, timeout=-5 becomes 0, and a missing or non-numeric value uses
                        // 60000. A null result from wait becomes 404 "Job removed".
                        val timeout = request.query["timeout"]?.toLongOrNull() ?: 60_000L
                        (queue.wait(id, timeout.coerceIn(0, 300_000)) ?: throw ApiError(404, "Job removed")).let { jobJson(it) } }
                    "cancel" -> { require(request.method == "POST"); jobJson(queue.cancel(id)!!) }
                    "retry" -> { require(request.method == "POST"); jobJson(queue.retry(id)!!) }
                    "keep-tab" -> { require(request.method == "POST"); jobJson(queue.keep(id, body["keep"]?.jsonPrimitive?.boolean ?: true)!!) }
                    else -> throw ApiError(404, "Not found")
                }
            }
            "tabs" -> if (parts.size == 2 && request.method == "GET") {
                // Each tab's state values are read once per request. active is true only for the
                // tab whose id matches focusedTabId.
                service.browser.tabs.value.map { t -> buildJsonObject {
                    put("id", t.id); put("provider", t.provider); put("manual", t.manual.value)
                    put("jobId", t.jobId.value); put("lastJobId", t.lastJobId); put("title", t.title)
                    put("url", t.url.value); put("loading", t.loading.value); put("active", service.focusedTabId.value == t.id)
                } }.let(::JsonArray)
            } else if (parts.size == 2 && request.method == "POST") {
                // Without a "provider" field, the first key of the configured providers map is
                // used.
                val name = body.string("provider", service.settings.value.providers.keys.first())
                val provider = service.settings.value.provider(name)
                val profile = provider.profile
                // A blank or absent url is passed as null.
                val tab = service.openProvider(name, profile, body.string("url").ifBlank { null })
                buildJsonObject { put("id", tab.id) }
            } else {
                if (parts.size != 4 || request.method != "POST") throw ApiError(404, "Not found")
                // "all" targets every open tab; any other segment must match exactly one tab id.
                val targets = if (parts[2] == "all") service.browser.tabs.value else listOf(service.browser.tabs.value.firstOrNull { it.id == parts[2] } ?: throw ApiError(404, "Tab not found"))
                // Every target must be idle before any of them is changed.
                if (parts[3] in listOf("close", "reload", "navigate")) targets.forEach(service::requireIdleTab)
                // focus and eval act only on the first target, so with "all" they use the first
                // tab in the list.
                when (parts[3]) {
                    "navigate" -> { targets.forEach { service.browser.open(it, body.string("url")) }; okJson() }
                    "close" -> { targets.forEach { service.closeTab(it) }; okJson() }
                    "reload" -> { targets.forEach { service.reloadTab(it) }; okJson() }
                    "focus" -> { service.focusTab(targets.first().id); okJson() }
                    "eval" -> { if (!request.local) throw ApiError(403, "Debug evaluation is only available on localhost")
                        buildJsonObject { put("result", service.browser.evalCode(targets.first(), body.string("code"))) } }
                    else -> throw ApiError(404, "Not found")
                }
            }
            "ui" -> { require(request.method == "POST")
                // Any extra path segment, such as /api/ui/eval, is refused with 400.
                if (parts.size != 2) throw ApiError(400, "Android uses native UI controls; UI JavaScript evaluation is unavailable")
                // openJob and focusTab are checked before controlUi runs. An unknown job or tab
                // therefore fails without any UI change.
                body["openJob"]?.jsonPrimitive?.contentOrNull?.let { jobById(queue, it) }
                body["focusTab"]?.jsonPrimitive?.contentOrNull?.let { id ->
                    require(service.browser.tabs.value.any { it.id == id }) { "Tab not found" }
                }
                service.controlUi(body); okJson()
            }
            "window" -> { require(request.method == "POST" && parts == listOf("api", "window", "close")); service.closeWindow.value = true; okJson() }
            "screenshot" -> { require(request.method == "POST")
                // captureWindow is null when no window can be captured, which gives 400.
                val capture = service.captureWindow ?: throw ApiError(400, "Open Promptline before capturing its window")
                val bitmap = capture()
                val directory = service.repository.resultDirectory("screenshots").apply { mkdirs() }
                // The file name is fixed, so each capture overwrites the previous screenshot.
                val file = directory.resolve("screenshot.png")
                // Width and height are read before the finally block recycles the bitmap. The
                // bitmap is recycled even when writing the PNG throws.
                try {
                    withContext(Dispatchers.IO) {
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    buildJsonObject { put("path", file.path); put("width", bitmap.width); put("height", bitmap.height) }
                } finally { bitmap.recycle() }
            }
            "quit" -> { require(request.method == "POST" && parts.size == 2); service.quitSoon(); okJson() }
            "providers" -> { require(request.method == "GET"); service.settings.value.providers }
            "queue" -> { require(request.method == "POST"); when (parts.getOrNull(2)) {
                "pause" -> queue.pause(true); "resume" -> queue.pause(false); "clear" -> queue.clearFinished()
                else -> throw ApiError(404, "Not found") }
                // Reports the paused flag after the action. clear leaves it unchanged.
                buildJsonObject { put("ok", true); put("paused", queue.paused.value) } }
            "sessions" -> if (request.method == "GET" && parts.size == 2) queue.sessions.value.mapValues { JsonPrimitive(it.value) }.let(::JsonObject)
                else if (request.method == "DELETE" && parts.size == 4) { queue.forget(parts[2], parts[3]); okJson() }
                else throw ApiError(404, "Not found")
            else -> throw ApiError(404, "Not found")
        }
    }
}
