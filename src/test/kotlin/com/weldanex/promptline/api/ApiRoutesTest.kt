/*
 * Each test starts a real PromptlineService through TestApp.startService on a free port and drives
 * its HTTP API over a socket with TestApp.call, which sends from a pool thread while the main
 * looper idles. The helpers wrap that call to return the status or to assert 200 and read fields.
 * destroy waits for the service's final report file, and restart builds a new service over the
 * same files, so stored jobs, settings and sessions can be checked for persistence. Most job tests
 * pause the queue first so jobs stay queued instead of being run.
 */
package com.weldanex.promptline.api

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobDatabase
import com.weldanex.promptline.data.JobResult
import com.weldanex.promptline.data.StoredSession
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import java.net.ConnectException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Every route group through the service's own server on a real socket. */
@RunWith(RobolectricTestRunner::class)
class ApiRoutesTest {
    /**
     * Replaced by restart, so the service getter below always reads the current controller rather
     * than a destroyed one.
     */
    private lateinit var controller: ServiceController<PromptlineService>
    private val service get() = controller.get()

    /**
     * Each test gets a fresh settings file built from the shipped assets with the API on a newly
     * chosen free port.
     */
    @Before fun start() { controller = TestApp.startService() }

    @After fun stop() = destroy()

    private fun call(method: String, path: String, body: String? = null) = TestApp.call(service, method, path, body)
    /**
     * The reply body is the assertion message, so a failing call shows what the server answered.
     */
    private fun ok(method: String, path: String, body: String? = null): JsonElement =
        call(method, path, body).also { assertEquals(it.second.toString(), 200, it.first) }.second
    private fun status(method: String, path: String, body: String? = null) = call(method, path, body).first
    /**
     * Throws if the key is missing; booleans come back as the strings "true" or "false", which is
     * how keepTab, active and paused are compared.
     */
    private fun JsonElement.str(key: String) = jsonObject.getValue(key).jsonPrimitive.content
    private fun newJob(body: String = """{"provider":"chatgpt","prompt":"Hello"}""") = ok("POST", "/api/jobs", body).str("id")
    private fun jobIds() = ok("GET", "/api/jobs").jsonArray.map { it.str("id") }

    /** Destroys the service and waits for its shutdown: the final report is its last write. */
    private fun destroy() {
        // Deleted first, so the file appearing can only mean this shutdown has finished.
        val report = File(TestApp.app.filesDir, "spike-report.json").apply { delete() }
        controller.destroy()
        TestApp.idleUntil { report.exists() }
        // Drains whatever the shutdown left posted on the main looper before the next service
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A new service over the same files, as after a restart of the app. */
    private fun restart() {
        destroy()
        // startService rewrites settings.json, but the job database and other files stay, which is
        // what the persistence checks rely on.
        controller = TestApp.startService()
    }

    @Test
    fun healthAndProvidersAnswerAndUnknownPathsAre404() {
        val health = ok("GET", "/api/health").jsonObject
        assertEquals("android", health.str("platform"))
        assertTrue(health.getValue("queueReady").jsonPrimitive.boolean)
        assertEquals(setOf("chatgpt", "gemini"), ok("GET", "/api/providers").jsonObject.keys)
        assertEquals("https://gemini.google.com/app", ok("GET", "/api/providers").jsonObject.getValue("gemini").str("newChatUrl"))
        // A known path with the wrong method is 404 as well, as are paths outside /api and the
        // root.
        listOf("POST" to "/api/health", "GET" to "/api/nothing", "GET" to "/other", "GET" to "/").forEach { (method, path) ->
            assertEquals("$method $path", 404, status(method, path))
        }
    }

    @Test
    fun configIsReadSavedReloadedAndARejectedPutChangesNothing() {
        val raw = ok("GET", "/api/config").jsonObject
        // A copy of the read config that differs only in queue.throttleMs.
        val queue = JsonObject(raw.getValue("queue").jsonObject + ("throttleMs" to JsonPrimitive(1234)))
        assertEquals(1234, ok("PUT", "/api/config", JsonObject(raw + ("queue" to queue)).toString()).jsonObject.getValue("queue").jsonObject.getValue("throttleMs").jsonPrimitive.int)
        // The PUT is both applied and stored in the repository.
        assertEquals(1234L, service.repository.settings().queue.throttleMs)
        // Rejected by Settings: an out-of-range port, and no providers at all.
        val badPort = JsonObject(raw + ("server" to JsonObject(mapOf("port" to JsonPrimitive(70000)))))
        assertEquals(400, status("PUT", "/api/config", badPort.toString()))
        assertEquals(400, status("PUT", "/api/config", """{"providers":{}}"""))
        // After both rejections the live settings and the stored ones still hold 1234.
        assertEquals(1234L, service.settings.value.queue.throttleMs)
        assertEquals(1234L, service.repository.settings().queue.throttleMs)
        assertEquals(raw.getValue("server"), ok("GET", "/api/config").jsonObject.getValue("server"))
        // Reload reads the stored file again.
        val file = File(TestApp.app.filesDir, "settings.json")
        file.writeText(file.readText().replace("1234", "4321"))
        // Reload reads the edited file again, so the live settings pick up 4321.
        assertEquals(true, ok("POST", "/api/config/reload").jsonObject.getValue("ok").jsonPrimitive.boolean)
        assertEquals(4321L, service.settings.value.queue.throttleMs)
        // A new server block moves the API to the new address once the reply is out.
        val before = service.apiStatus.value
        val port = TestApp.freePort()
        ok("PUT", "/api/config", JsonObject(raw + ("server" to JsonObject(mapOf("host" to JsonPrimitive("127.0.0.1"), "port" to JsonPrimitive(port))))).toString())
        // The move happens only after the reply is sent, so the test waits for apiStatus to
        // change.
        TestApp.idleUntil { service.apiStatus.value == "http://127.0.0.1:$port" }
        assertEquals(port, ok("GET", "/api/config").jsonObject.getValue("server").jsonObject.getValue("port").jsonPrimitive.int)
        // A ConnectException on the old port shows the previous server was closed, not left
        // running beside the new one.
        assertTrue(runCatching { java.net.Socket("127.0.0.1", before.substringAfterLast(':').toInt()).close() }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun postedJobsAreListedAndSurviveARestart() {
        // Paused, so the posted job stays queued and is not sent to a provider.
        ok("POST", "/api/queue/pause")
        // The base64 payload holds bytes 0, 1 and 2; the unknown "extra" field does not cause a
        // rejection.
        val posted = ok("POST", "/api/jobs", """{"provider":"gemini","prompt":"Draw","title":"T","images":[{"name":"a.png","data":"data:image/png;base64,AAEC"}],"extra":1}""").jsonObject
        val id = posted.str("id")
        assertEquals("queued", posted.str("status"))
        // The reply lists each stored image as a file path, and the file holds the decoded bytes.
        val image = File(posted.getValue("images").jsonArray.single().jsonPrimitive.content)
        assertEquals(listOf<Byte>(0, 1, 2), image.readBytes().toList())
        assertEquals(emptyList<String>(), File(TestApp.app.filesDir, "attachments").list().orEmpty().toList())
        assertEquals(listOf(id), jobIds())
        // The status filter takes a comma list and matches a job whose status is any of them.
        assertEquals(emptyList<JsonElement>(), ok("GET", "/api/jobs?status=done,failed").jsonArray.toList())
        assertEquals(1, ok("GET", "/api/jobs?status=failed,queued").jsonArray.size)
        // Bad bodies: not JSON, no provider, an unknown provider, nothing to send.
        listOf("{", """{"prompt":"x"}""", """{"provider":"nope","prompt":"x"}""", """{"provider":"chatgpt"}""").forEach {
            assertEquals(it, 400, status("POST", "/api/jobs", it))
        }
        ok("POST", "/api/jobs/$id/cancel")
        // After restart the cancelled job comes back with its prompt, status and image path
        // unchanged.
        restart()
        assertEquals(listOf(id), jobIds())
        val stored = ok("GET", "/api/jobs/$id").jsonObject
        assertEquals("Draw", stored.str("prompt"))
        assertEquals("cancelled", stored.str("status"))
        assertEquals(image.path, stored.getValue("images").jsonArray.single().jsonPrimitive.content)
    }

    @Test
    fun aJobIsReadAndDeletedAndUnknownJobsAre404() {
        ok("POST", "/api/queue/pause")
        val id = newJob()
        assertEquals("Hello", ok("GET", "/api/jobs/$id").str("prompt"))
        // DELETE answers 200 both times; ok is true only when a job was removed.
        assertTrue(ok("DELETE", "/api/jobs/$id").jsonObject.getValue("ok").jsonPrimitive.boolean)
        assertEquals(emptyList<String>(), jobIds())
        assertFalse(ok("DELETE", "/api/jobs/$id").jsonObject.getValue("ok").jsonPrimitive.boolean)
        // Every route scoped to the job answers 404 once it is gone.
        listOf("GET" to "/api/jobs/$id", "POST" to "/api/jobs/$id/cancel", "GET" to "/api/jobs/$id/wait", "GET" to "/api/jobs/$id/images/0").forEach { (method, path) ->
            assertEquals(path, 404, status(method, path))
        }
        restart()
        // The deletion was stored, not only applied in memory.
        assertEquals(emptyList<String>(), jobIds())
    }

    @Test
    fun resultImagesAreServedByIndex() {
        ok("POST", "/api/queue/pause")
        val id = newJob()
        // A three-byte image is written into the job's result directory and the job is marked done
        // directly, without running a provider.
        val file = service.repository.resultDirectory(id).apply { mkdirs() }.resolve("out.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        service.queue.update(id) { it.copy(status = "done", result = JobResult("Done", images = listOf(file.path))) }
        // The job's result lists each image as a download URL by its index in the images list.
        assertEquals("/api/jobs/$id/images/0", ok("GET", "/api/jobs/$id").jsonObject.getValue("result").jsonObject.getValue("images").jsonArray.single().str("downloadUrl"))
        val image = ok("GET", "/api/jobs/$id/images/0")
        assertEquals("out.png", image.str("name"))
        // The image route returns the file name and its bytes as base64 without line breaks.
        assertEquals(listOf<Byte>(9, 8, 7), Base64.decode(image.str("data"), Base64.NO_WRAP).toList())
        // Index 1 is past the single image, and negative or non-numeric indexes are 404 too.
        listOf("1", "-1", "x").forEach { assertEquals(it, 404, status("GET", "/api/jobs/$id/images/$it")) }
    }

    @Test
    fun waitReturnsWhenTheJobEndsOrTheTimeoutPasses() {
        ok("POST", "/api/queue/pause")
        val id = newJob()
        // With a short timeout the wait returns the job still queued.
        assertEquals("queued", ok("GET", "/api/jobs/$id/wait?timeout=300").str("status"))
        // The cancel runs only when the looper's clock has advanced one second, which idleUntil
        // does in 20 ms slices while the wait is open.
        Handler(Looper.getMainLooper()).postDelayed({ service.queue.cancel(id) }, 1_000)
        assertEquals("cancelled", ok("GET", "/api/jobs/$id/wait?timeout=300000").str("status"))
    }

    @Test
    fun jobsAreCancelledRetriedAndKeepTheirTab() {
        ok("POST", "/api/queue/pause")
        val id = newJob()
        // With no body the flag is set to true; a body with keep false clears it.
        assertEquals("true", ok("POST", "/api/jobs/$id/keep-tab").str("keepTab"))
        assertEquals("false", ok("POST", "/api/jobs/$id/keep-tab", """{"keep":false}""").str("keepTab"))
        assertEquals("cancelled", ok("POST", "/api/jobs/$id/cancel").str("status"))
        // Retry puts the cancelled job back to queued, in the reply and in the queue itself.
        assertEquals("queued", ok("POST", "/api/jobs/$id/retry").str("status"))
        assertEquals("queued", service.queue.get(id)!!.status)
        assertEquals(404, status("POST", "/api/jobs/$id/nothing"))
        // A known action reached with the wrong method is 400, unlike an unknown action, which is
        // 404.
        assertEquals(400, status("GET", "/api/jobs/$id/cancel"))
    }

    @Test
    fun tabsAreOpenedNavigatedFocusedReloadedAndClosed() {
        assertEquals(0, ok("GET", "/api/tabs").jsonArray.size)
        val id = ok("POST", "/api/tabs", """{"provider":"gemini"}""").str("id")
        val other = ok("POST", "/api/tabs", """{"provider":"chatgpt","url":"https://chatgpt.com/c/1"}""").str("id")
        val tab = service.browser.tabs.value.first { it.id == id }
        // Without a url the gemini tab opens an address under /u/0/, not the newChatUrl the
        // providers route reports.
        assertEquals("https://gemini.google.com/u/0/app", tab.view.url)
        assertEquals("https://chatgpt.com/c/1", service.browser.tabs.value.first { it.id == other }.view.url)
        ok("POST", "/api/tabs/$id/navigate", """{"url":"https://gemini.google.com/app/abc"}""")
        assertEquals("https://gemini.google.com/app/abc", tab.view.url)
        // A url outside the provider's site is refused.
        assertEquals(400, status("POST", "/api/tabs/$id/navigate", """{"url":"http://example.com"}"""))
        ok("POST", "/api/tabs/$id/focus")
        val listed = ok("GET", "/api/tabs").jsonArray.associateBy { it.str("id") }
        assertEquals("gemini", listed.getValue(id).str("provider"))
        // Focus makes the chosen tab the only active one.
        assertEquals(listOf("true", "false"), listOf(id, other).map { listed.getValue(it).str("active") })
        ok("POST", "/api/tabs/all/reload")
        // A tab running a job is refused, so "all" changes nothing.
        tab.jobId.value = "job"
        assertEquals(400, status("POST", "/api/tabs/all/close"))
        assertEquals(2, service.browser.tabs.value.size)
        tab.jobId.value = null
        ok("POST", "/api/tabs/all/close")
        assertEquals(0, ok("GET", "/api/tabs").jsonArray.size)
        // Closing every tab also clears the focused tab.
        assertEquals(null, service.focusedTabId.value)
        // Both routes on a closed tab are 404.
        listOf("/api/tabs/$id/close", "/api/tabs/$id/eval").forEach { assertEquals(it, 404, status("POST", it, """{"code":"1"}""")) }
    }

    @Test
    fun evalIsRefusedFromAnotherMachine() {
        val id = ok("POST", "/api/tabs", """{"provider":"chatgpt"}""").str("id")
        // Built directly with local false, since every real socket call in these tests comes from
        // the loopback address.
        val request = ApiRequest("POST", "/api/tabs/$id/eval", emptyMap(), JsonObject(mapOf("code" to JsonPrimitive("1"))), local = false)
        // Routes run on the main thread, so the call waits on another one while the looper idles.
        val reply = CompletableFuture.supplyAsync { runCatching { runBlocking { ApiRoutes(service).handle(request) } }.exceptionOrNull() }
        TestApp.idleUntil { reply.isDone }
        assertEquals(403, (reply.get() as ApiError).status)
    }

    @Test
    fun theQueueIsPausedResumedAndCleared() {
        assertEquals("true", ok("POST", "/api/queue/pause").str("paused"))
        // A cancelled job, which clear counts as finished.
        val finished = newJob().also { ok("POST", "/api/jobs/$it/cancel") }
        val waiting = newJob()
        // Clear removes only finished jobs and leaves the queue paused.
        assertEquals("true", ok("POST", "/api/queue/clear").str("paused"))
        assertEquals(listOf(waiting), jobIds())
        assertEquals(404, status("GET", "/api/jobs/$finished"))
        assertEquals("false", ok("POST", "/api/queue/resume").str("paused"))
        // Once resumed, the queue takes the waiting job and its status leaves queued.
        TestApp.idleUntil { service.queue.get(waiting)!!.status != "queued" }
        assertEquals(404, status("POST", "/api/queue/nothing"))
    }

    @Test
    fun sessionsAreListedAndForgottenForGood() {
        // Sessions are written straight into the database, and the restart makes the new service
        // load them.
        val dao = JobDatabase.open(TestApp.app).jobs()
        runBlocking { dao.session(StoredSession("chatgpt:0:work", "https://chatgpt.com/c/1")); dao.session(StoredSession("gemini:0:home", "https://gemini.google.com/app/2")) }
        restart()
        assertEquals(setOf("chatgpt:0:work", "gemini:0:home"), ok("GET", "/api/sessions").jsonObject.keys)
        // The route names provider and session, while the stored key also holds the 0 between
        // them.
        ok("DELETE", "/api/sessions/chatgpt/work")
        assertEquals(setOf("gemini:0:home"), ok("GET", "/api/sessions").jsonObject.keys)
        // A second restart shows the forgotten session stays gone and the other keeps its URL.
        restart()
        assertEquals(mapOf("gemini:0:home" to "https://gemini.google.com/app/2"), ok("GET", "/api/sessions").jsonObject.mapValues { it.value.jsonPrimitive.content })
    }
}
