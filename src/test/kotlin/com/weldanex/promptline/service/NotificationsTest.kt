/*
 * Runs the real PromptlineService under Robolectric and reads what it posts through the shadow
 * NotificationManager: the queue's foreground notification under id 1, and a notice for each
 * finished job under the hash of its id. Jobs are added on the main thread through addJob and
 * moved through their states by direct queue updates, with finish handing the finished record to
 * notifyCompleted as the worker does. Notification texts, actions and PendingIntents are read back
 * through shadows rather than sent, except for the save action, which is launched into
 * MainActivity to check the gallery write.
 */
package com.weldanex.promptline.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.weldanex.promptline.ComposeIdleRule
import com.weldanex.promptline.MainActivity
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.JobResult
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12: the queue's foreground notification, the Cancel job action and the notices of finished jobs. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(compose)

    @Test
    fun queueNotificationFollowsTheQueue() {
        val controller = TestApp.startService()
        val service = controller.get()
        // The queue notification is posted as soon as the service starts, before any job exists.
        assertEquals("Queue ready", posted(QUEUE).text)
        // Pausing first keeps the queue from starting the job by itself, so its status is set by
        // hand.
        service.queue.pause(true)
        val cats = add(service, "Cats")
        service.queue.update(cats.id) { it.copy(status = "running") }
        // While the queue is paused, the text reports the pause even with a job running.
        assertEquals("Queue paused", posted(QUEUE).text)
        service.queue.pause(false)
        // With one running job the text names its title, and Cancel job is the only action.
        assertEquals("Running · Cats", posted(QUEUE).text)
        assertEquals(listOf("Cancel job"), posted(QUEUE).actions.map { it.title.toString() })
        service.queue.pause(true)
        val later = add(service, "")
        // The second job is held back by 3 600 000 ms, one hour, so it stays queued after the
        // resume and the text turns into counts.
        service.queue.update(later.id) { it.copy(notBefore = System.currentTimeMillis() + 3_600_000) }
        service.queue.pause(false)
        assertEquals("1 running · 1 queued", posted(QUEUE).text)
        // Android removes a foreground notification with its service; the shutdown must not post it again.
        controller.destroy()
        // runCatching lets a timed-out wait fall through, so the assertion below reports any
        // leftover text.
        runCatching { TestApp.idleUntil(5_000) { notifications.getNotification(QUEUE) == null } }
        assertNull(notifications.getNotification(QUEUE)?.text)
    }

    @Test
    fun cancelJobActionCancelsTheRunningJob() {
        val controller = TestApp.startService()
        val service = controller.get()
        val job = add(service, "Cats")
        // Unpaused, the queue starts the job by itself; the wait also needs the Cancel action to
        // be present before it is used.
        TestApp.idleUntil { service.queue.get(job.id)?.status == "running" && posted(QUEUE).actions != null }
        assertEquals("Open app to attach & send", posted(QUEUE).text)
        // Android starts the service with the action's intent; Robolectric records it instead.
        posted(QUEUE).actions.single().actionIntent.send()
        // The recorded intent goes straight to onStartCommand with flags 0 and start id 2.
        service.onStartCommand(shadowOf(TestApp.app).nextStartedService, 0, 2)
        TestApp.idleUntil { service.queue.get(job.id)?.status == "cancelled" }
        // The job's notice uses the hash of its id as the notification id, apart from the queue
        // notification.
        TestApp.idleUntil { notifications.getNotification(job.id.hashCode()) != null }
        assertEquals("Run cancelled", posted(job.id.hashCode()).text)
        assertEquals("Queue ready", posted(QUEUE).text)
        // With nothing running, the queue notification carries no actions at all, not an empty
        // list.
        assertNull(posted(QUEUE).actions)
        controller.destroy()
    }

    @Test
    fun finishedJobsGetOneNoticeEach() {
        val controller = TestApp.startService()
        val service = controller.get()
        // Paused, so the three jobs move only through finish.
        service.queue.pause(true)
        // The image file is never written; the notice and its action are built from the recorded
        // path.
        val image = File(service.repository.resultDirectory("x"), "cat.png")
        val done = finish(service, add(service, "Cats")) { it.copy(status = "done", result = JobResult(images = listOf(image.path))) }
        val cancelled = finish(service, add(service, "")) { it.copy(status = "cancelled") }
        val failed = finish(service, add(service, "")) { it.copy(status = "failed") }

        val notice = posted(done.id.hashCode())
        // The title is the job title, and the text counts the result images, here one.
        assertEquals("Cats" to "Completed · 1 image(s)", notice.title to notice.text)
        // The tap and the Save image action both open MainActivity, told apart by the extra they
        // carry: jobId or saveImage.
        assertOpensMainActivity(notice.contentIntent, "jobId", done.id)
        assertEquals("Save image", notice.actions.single().title)
        assertOpensMainActivity(notice.actions.single().actionIntent, "saveImage", image.path)
        // An empty title falls back to the provider name followed by "job".
        assertEquals("chatgpt job" to "Run cancelled", posted(cancelled.id.hashCode()).let { it.title to it.text })
        assertNull(posted(cancelled.id.hashCode()).actions)
        assertEquals("Run failed · open Promptline for details", posted(failed.id.hashCode()).text)
        controller.destroy()
    }

    @Test
    fun saveImageActionWritesToPictures() {
        val controller = TestApp.startService()
        val service = controller.get()
        service.queue.pause(true)
        // The bytes only need to come back unchanged through the stream the app writes to.
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val job = add(service, "Cats")
        val image = File(service.repository.resultDirectory(job.id).apply { mkdirs() }, "cat.png").apply { writeBytes(bytes) }
        finish(service, job) { it.copy(status = "done", result = JobResult(images = listOf(image.path))) }
        val resolver = shadowOf(TestApp.app.contentResolver)
        val written = ByteArrayOutputStream()
        // Output for the image row's Uri is collected in written, so the copied bytes can be
        // compared.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        val save = shadowOf(posted(job.id.hashCode()).actions.single().actionIntent).savedIntent
        ActivityScenario.launch<MainActivity>(save).use {
            // The app is left running until the resolver records an update, the step that clears
            // IS_PENDING after the bytes are written.
            TestApp.idleUntil { resolver.updateStatements.isNotEmpty() }
        }
        val values = resolver.insertStatements.single().contentValues
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.insertStatements.single().uri)
        assertEquals(listOf("cat.png", "image/png", "Pictures/Promptline"), listOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH).map(values::getAsString))
        assertArrayEquals(bytes, written.toByteArray())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // No delete was recorded, so the save did not undo its inserted row.
        assertEquals(emptyList<Any>(), resolver.deleteStatements)
        controller.destroy()
    }

    /**
     * Read on each use, so every test sees the shadow of the current application's manager.
     */
    private val notifications get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java))
    /**
     * posted fails with the missing id instead of returning null; the checks that expect no
     * notification call getNotification directly.
     */
    private fun posted(id: Int): Notification = notifications.getNotification(id) ?: error("No notification $id")
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun assertOpensMainActivity(intent: PendingIntent, extra: String, value: String) {
        val saved = shadowOf(intent).savedIntent
        assertEquals(MainActivity::class.java.name to value, saved.component?.className to saved.getStringExtra(extra))
    }

    /**
     * Every job here goes to chatgpt with the prompt hi; the title may be empty.
     */
    private fun add(service: PromptlineService, title: String) = service.addJob(JobInput("chatgpt", "hi", title))

    /** Runs the job through its records as the queue does, then hands it to the service as the queue's worker does. */
    private fun finish(service: PromptlineService, job: JobRecord, end: (JobRecord) -> JobRecord): JobRecord {
        // Two updates, so the queue sees the job go running before it ends, as in a real run.
        service.queue.update(job.id) { it.copy(status = "running") }
        service.queue.update(job.id) { end(it).copy(finishedAt = System.currentTimeMillis()) }
        // The record handed to notifyCompleted is read back from the queue, carrying both updates.
        return service.queue.get(job.id)!!.also(service::notifyCompleted)
    }

    private companion object {
        /**
         * The id of the queue's foreground notification; job notices use the hashCode of their job
         * id instead.
         */
        const val QUEUE = 1
    }
}

/** JobQueue.add as the API calls it, on the main thread while the looper runs. */
internal fun PromptlineService.addJob(input: JobInput): JobRecord {
    // async on Dispatchers.Main runs add on the main looper, which only moves when the test idles
    // it, so the helper idles until the call completes; by then await has its result and
    // runBlocking returns at once.
    val adding = CoroutineScope(Dispatchers.Main).async { queue.add(input) }
    TestApp.idleUntil { adding.isCompleted }
    return runBlocking { adding.await() }
}
