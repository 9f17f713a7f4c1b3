/*
 * Runs queued jobs end to end in a Robolectric service whose WebView is shadowed by
 * AnsweringWebView, so the SignedInPage set in start answers every script the runner evaluates.
 * Each test calls start with a page variant and optional queue settings, and posts a job through
 * the API with add. It then waits on the record with await. Finally it checks the record, the
 * browser tabs, the page's unknown scripts and, where a callback is given, what the callback
 * server received. ImageServer serves the reply image over local HTTPS, and close shuts it and
 * every CallbackServer after the service is destroyed.
 */
package com.weldanex.promptline.automation

import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** A queued job run through JobQueue.start → pump → BrowserHost tab → Runner.run → finishJob, the tab's page answered by [SignedInPage]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's Conscrypt provider breaks the JDK's TLS, which the local HTTPS image server and HttpsURLConnection use here.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [AnsweringWebView::class])
class RunJobTest {
    private val image = ImageServer()
    /**
     * close shuts everything in this list, and callback adds each CallbackServer it creates.
     */
    private val closing = mutableListOf<AutoCloseable>(image)
    private lateinit var controller: ServiceController<PromptlineService>
    private val service get() = controller.get()
    private lateinit var page: SignedInPage

    @After
    fun close() {
        controller.destroy()
        // current lives on SignedInPage's companion, so clearing it stops one test's page from
        // answering the next test's scripts.
        SignedInPage.current = null
        closing.forEach { it.close() }
    }

    /**
     * Each queue pair overrides one key under settings.queue; for example, "maxRetries" to 1L sets
     * queue.maxRetries to 1. readyMs replaces providers.chatgpt.timeouts.readyMs and defaults to
     * 60 s.
     */
    private fun start(page: SignedInPage, vararg queue: Pair<String, Long>, readyMs: Long = 60_000) {
        // The page is set before the service starts because AnsweringWebView reads
        // SignedInPage.current for every script.
        this.page = page.also { SignedInPage.current = it }
        controller = TestApp.startService { settings ->
            val providers = settings.getValue("providers").jsonObject
            val chatgpt = providers.getValue("chatgpt").jsonObject
            // Adding a pair to a JsonObject's map replaces or adds that key in a new map. The
            // nested objects are therefore rebuilt from the inside out.
            val timeouts = JsonObject(chatgpt.getValue("timeouts").jsonObject + ("readyMs" to JsonPrimitive(readyMs)))
            JsonObject(settings + mapOf(
                "queue" to JsonObject(settings.getValue("queue").jsonObject + queue.map { it.first to JsonPrimitive(it.second) }),
                "providers" to JsonObject(providers + ("chatgpt" to JsonObject(chatgpt + ("timeouts" to timeouts)))),
            ))
        }
    }

    private fun add(body: String): String {
        val (status, job) = TestApp.call(service, "POST", "/api/jobs", body)
        assertEquals(job.toString(), 200, status)
        // This returns the id the route assigned, which job and await use to read the record from
        // service.queue.
        return job.jsonObject.getValue("id").jsonPrimitive.content
    }

    /**
     * checkNotNull fails at once if the queue holds no record for the id.
     */
    private fun job(id: String): JobRecord = checkNotNull(service.queue.get(id))

    private fun await(id: String, done: (JobRecord) -> Boolean) =
        runCatching { TestApp.idleUntil(60_000) { done(job(id)) } }.getOrElse { throw AssertionError("${job(id)}\n${page.unknown}", it) }

    private fun callback(status: Int) = CallbackServer(status).also { closing += it }

    // The callback goes out after the record is flushed by the queue's writer on the main looper.
    private fun received(server: CallbackServer) = server.received.also { TestApp.idleUntil(20_000) { it.isNotEmpty() } }.take()

    @Test
    fun queuedJobRunsToADoneRecordWithReplyImageSessionAndCallback() {
        start(SignedInPage("Here is your picture.", image.url))
        val done = callback(200)
        val id = add("""{"provider":"chatgpt","prompt":"Draw a square","session":"daily","callbackUrl":"${done.url}"}""")
        await(id) { !it.active }

        val record = job(id)
        assertEquals(record.error, "done", record.status)
        assertEquals("Completed", record.phase)
        assertEquals(1, record.attempts)
        assertTrue(record.promptFilled && record.sendEnabled && record.sendAttempted && record.sendClicked && record.sendConfirmed)
        val result = checkNotNull(record.result)
        assertEquals("Here is your picture.", result.text)
        assertEquals(SignedInPage.CHAT, result.chatUrl)
        val saved = File(result.images.single())
        assertEquals(File(service.repository.resultDirectory(id), "image-1.png").canonicalPath, saved.canonicalPath)
        assertArrayEquals(image.png, saved.readBytes())
        // The daily session given in the job is stored under a key ending in its name and maps to
        // the conversation URL the page moved to on Send.
        assertEquals(mapOf("chatgpt:0:daily" to SignedInPage.CHAT), service.queue.sessions.value)
        // 21 characters is the length of "Here is your picture.", and the 1 image is the single
        // PNG served by ImageServer.
        assertTrue(record.log.last(), record.log.last().endsWith("Completed · 21 characters · 1 images"))
        assertEquals("the tab closes after the job", emptyList<Any>(), service.browser.tabs.value)
        assertEquals(emptyList<String>(), page.unknown)

        val (method, type, body) = received(done)
        assertEquals("POST" to "application/json", method to type)
        val posted = Json.parseToJsonElement(body).jsonObject
        assertEquals(id, posted.getValue("id").jsonPrimitive.content)
        assertEquals("done", posted.getValue("status").jsonPrimitive.content)
        assertEquals("Here is your picture.", posted.getValue("result").jsonObject.getValue("text").jsonPrimitive.content)
        // Images are reported to the callback as download routes on the service, not as local file
        // paths.
        assertEquals("/api/jobs/$id/images/0", posted.getValue("result").jsonObject.getValue("images").jsonArray[0].jsonObject.getValue("downloadUrl").jsonPrimitive.content)

        // exportDiagnostics is suspending, so it runs in MainScope while the test idles the looper
        // until it completes.
        val export = MainScope().async { service.queue.exportDiagnostics(id) }
        TestApp.idleUntil { export.isCompleted }
        val stages = export.getCompleted().readText()
        listOf("run_started", "draft_prepared", "send_attempted", "send_click_received", "send_confirmed", "run_done").forEach {
            assertTrue(it, "\"stage\": \"$it\"" in stages)
        }
        // The export records stages, and this checks that the reply text is absent from it.
        assertFalse("the diagnostics hold no reply text", "Here is your picture" in stages)
    }

    @Test
    fun pageErrorAfterSendIsRecoveredWithoutResending() {
        // pageErrorOnce makes the first snapshot after Send report a page error.
        start(SignedInPage("Recovered reply.", image.url, pageErrorOnce = true))
        val id = add("""{"provider":"chatgpt","prompt":"Hello"}""")
        await(id) { !it.active }

        val record = job(id)
        assertEquals(record.error, "done", record.status)
        assertEquals("Recovered reply.", checkNotNull(record.result).text)
        // The recovery log line states that nothing was re-sent, and the record still ends done
        // with the reply.
        assertTrue(record.log.joinToString("\n"), record.log.any { it.endsWith("Conversation load error; wait and recover (1/5), without re-sending") })
        assertEquals(emptyList<String>(), page.unknown)
    }

    @Test
    fun failureBeforeSendIsRetriedUntilMaxRetries() {
        // keepsDraft false makes the draft read back wrong before Send, so the attempt fails
        // without sending. maxRetries 1 allows one retry, and retryDelayMs of 3 s keeps notBefore
        // in the future long enough to observe the waiting record.
        start(SignedInPage("unused", image.url, keepsDraft = false), "maxRetries" to 1L, "retryDelayMs" to 3_000L)
        val id = add("""{"provider":"chatgpt","prompt":"Hello"}""")
        await(id) { it.phase == "Retry scheduled" }

        val retry = job(id)
        assertEquals("queued", retry.status)
        assertEquals(1, retry.attempts)
        // notBefore lies ahead while the retry waits, and after the final failure it is reset to
        // 0.
        assertTrue(retry.notBefore > System.currentTimeMillis())
        assertNull(retry.finishedAt)
        assertFalse(retry.sendAttempted)
        assertEquals(retry.log.joinToString("\n"), "Prompt changed before Send; draft preserved", retry.error)
        assertEquals("the tab closes, nothing was sent", emptyList<Any>(), service.browser.tabs.value)

        await(id) { it.status == "failed" }
        val failed = job(id)
        // The two attempts are the first try and the one retry that maxRetries 1 allows.
        assertEquals(2, failed.attempts)
        assertEquals("Failed", failed.phase)
        assertEquals(0L, failed.notBefore)
        assertNotNull(failed.finishedAt)
        assertEquals(emptyList<String>(), page.unknown)
    }

    @Test
    fun signedOutPageFailsWithoutRetryAndKeepsTheTabForSignIn() {
        // signedIn false makes the composer check answer false. readyMs of 1 s shortens the wait
        // for a ready page, so the failure comes quickly.
        start(SignedInPage("unused", image.url, signedIn = false), readyMs = 1_000)
        val id = add("""{"provider":"chatgpt","prompt":"Hello"}""")
        await(id) { !it.active }

        val failed = job(id)
        assertEquals("failed", failed.status)
        assertEquals("ChatGPT: not logged in; sign in, then Retry", failed.error)
        assertEquals(1, failed.attempts)
        assertFalse(failed.sendAttempted)
        // The remaining tab is marked manual, so it stays open for signing in instead of closing
        // with the job.
        assertTrue("kept for signing in", service.browser.tabs.value.single().manual.value)
        assertEquals(emptyList<String>(), page.unknown)
    }

    @Test
    fun failureAfterSendIsNotRetriedAndKeepsTheTab() {
        // replyFails makes every snapshot after Send report one error and no reply, so the failure
        // happens after the message was sent.
        start(SignedInPage("unused", image.url, replyFails = true))
        // The callback answers 500 so that the job logs a callback failure.
        val done = callback(500)
        val id = add("""{"provider":"chatgpt","prompt":"Hello","callbackUrl":"${done.url}"}""")
        await(id) { !it.active }

        val failed = job(id)
        assertEquals("failed", failed.status)
        assertEquals("Failed", failed.phase)
        assertEquals("Provider reported a response error", failed.error)
        assertEquals(1, failed.attempts)
        assertEquals(0L, failed.notBefore)
        assertTrue(failed.promptFilled && failed.sendAttempted && failed.sendClicked && failed.sendConfirmed)
        assertEquals(SignedInPage.CHAT, failed.observedChatUrl)
        val tab = service.browser.tabs.value.single()
        assertTrue("kept for manual use", tab.manual.value)
        // The tab no longer holds the job but keeps its id in lastJobId.
        assertNull(tab.jobId.value)
        assertEquals(id, tab.lastJobId)

        assertEquals("failed", Json.parseToJsonElement(received(done).third).jsonObject.getValue("status").jsonPrimitive.content)
        // The callback failure is appended to the log after the POST arrives, so the test waits
        // for it.
        TestApp.idleUntil { job(id).log.last().endsWith(" Callback failed: HTTP 500") }
        assertEquals(emptyList<String>(), page.unknown)
    }
}
