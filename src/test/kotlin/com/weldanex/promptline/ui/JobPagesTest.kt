/*
 * Drives MainActivity over the real service through the pages helper, one flow per test: adding a
 * job through the form, the form's refusals, a share intent filling the form, filtering and
 * controlling the queue, and the actions on a job page. Tests move between pages with the
 * navigation chips, read the service's queue to confirm what each tap did, and check what reaches
 * the system through Robolectric shadows: the clipboard, started activities, the document picker
 * result and content resolver streams. The queue and job-page tests make their jobs with the
 * block's job helper and move them to their end states with queue updates.
 */
package com.weldanex.promptline.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.weldanex.promptline.ComposeIdleRule
import com.weldanex.promptline.MainActivity
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Shared (new job), Queue and Job pages, each driven through MainActivity over the real service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class JobPagesTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(compose)

    @Test
    fun aJobAddedThroughTheFormIsQueuedAndOpensItsJobPage() = compose.pages {
        // The provider is never picked, so chatgpt in the stored job is the form's default.
        chip("Add").performClick()
        field("Job title (optional)").performTextInput("Tea haiku")
        field("Prompt").performTextReplacement("Write a haiku about tea.")
        scrollTo("Add to queue").performClick()

        // Adding opens the new job's page, whose PROMPT heading is waited for.
        waitFor("PROMPT")
        val job = service.queue.jobs.value.single()
        assertEquals(listOf("chatgpt", "Tea haiku", "Write a haiku about tea.", "Android", "queued"),
            listOf(job.provider, job.title, job.prompt, job.source, job.status))
        compose.onNodeWithText("Write a haiku about tea.").assertExists()
        compose.onNodeWithText("‹ Back").assertExists()

        chip("Queue").performClick()
        // The job is still queued, so the counts read 0 running.
        compose.onNodeWithText("0 running · 1 queued").assertExists()
        shot("queue")
        click("Tea haiku")
        compose.onNodeWithText("PROMPT").assertExists()
        // Tapping a title replaces the queue list with the job page, and Back returns to the list.
        compose.onNodeWithText("Your queue").assertDoesNotExist()
        click("‹ Back")
        compose.onNodeWithText("Your queue").assertExists()
    }

    @Test
    fun theFormRefusesAnEmptyJobBadSketchJsonAndAReplyTimeoutOutsideOneToSixtyMinutes() = compose.pages {
        chip("Add").performClick()
        // Cleared first, so the job has no prompt, attachment or sketch.
        field("Prompt").performTextClearance()
        scrollTo("Add to queue").performClick()
        // The refusal is the queue's own add message, shown in a notice that Dismiss removes.
        waitFor("Prompt, attachments or sketch required")
        click("Dismiss")
        compose.onNodeWithText("Prompt, attachments or sketch required").assertDoesNotExist()
        assertTrue(service.queue.jobs.value.isEmpty())

        // hasSetTextAction picks the editable field rather than another node with the same text.
        scrollTo(hasSetTextAction() and hasText("Prompt")).performTextInput("Slow answer")
        scrollTo("Advanced options").performClick()
        val sketch = hasSetTextAction() and hasText("Sketch JSON (optional)")
        // Truncated JSON: the add is refused with a notice and no job is stored.
        scrollTo(sketch).performTextInput("""{"strokes": [""")
        scrollTo("Add to queue").performClick()
        waitFor("Dismiss")
        assertTrue(service.queue.jobs.value.isEmpty())
        click("Dismiss")
        scrollTo(sketch).performTextClearance()
        val timeout = hasSetTextAction() and hasText("Reply timeout in minutes (optional)")
        // 0 and 61 lie just outside 1 to 60 and ten is not a number; each shows the message and
        // disables Add to queue.
        for (minutes in listOf("0", "61", "ten")) {
            scrollTo(timeout).performTextReplacement(minutes)
            compose.onNodeWithText("Timeout must be 1–60 minutes").assertExists()
            scrollTo("Add to queue").assertIsNotEnabled()
        }
        scrollTo(timeout).performTextReplacement("60")
        compose.onNodeWithText("Timeout must be 1–60 minutes").assertDoesNotExist()
        scrollTo("Add to queue").assertIsEnabled().performClick()
        waitFor("PROMPT")
        // 60 minutes is stored in milliseconds: 60 × 60 000 = 3 600 000.
        assertEquals(3_600_000L, service.queue.jobs.value.single().timeoutMs)
    }

    @Test
    fun aShareFillsTheSharedDraft() {
        val notes = File(TestApp.app.filesDir, "shopping-notes.txt").apply { writeText("eggs, tea") }
        val stream = Uri.parse("content://${TestApp.app.packageName}.files/files/shopping-notes.txt")
        // The app's FileProvider names the file; the JVM's module rules stop Robolectric handing out its
        // file descriptor, so the bytes come from here.
        shadowOf(TestApp.app.contentResolver).registerInputStream(stream, notes.inputStream())
        val share = Intent(Intent.ACTION_SEND).setClass(TestApp.app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Sort this list by aisle").putExtra(Intent.EXTRA_STREAM, stream)
        compose.pages(share) {
            // The counter shows one of twenty attachments once the shared stream is copied in.
            waitFor("Attach files · 1/20")
            compose.onNodeWithText("Review the shared prompt and files before sending.").assertExists()
            chip("Add").assertIsSelected()
            field("Prompt").assertTextContains("Sort this list by aisle")
            // The nine-character file shows as 0 KB.
            compose.onNodeWithText("shopping-notes.txt · 0 KB").assertExists()
            shot("shared")
            click("Remove")
            compose.onNodeWithText("Attach files · 0/20").assertExists()
        }
        // Over the cap of twenty: refused with a message before anything is copied, and the app keeps running.
        val many = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(TestApp.app, MainActivity::class.java).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(List(21) { stream }))
        compose.pages(many) {
            waitFor("Choose up to twenty attachments")
            // The counter stays at 0/20, so none of the 21 streams was attached.
            compose.onNodeWithText("Attach files · 0/20").assertExists()
        }
    }

    @Test
    fun theQueueFiltersByStatusAndPausesAndResumes() = compose.pages {
        // Each job call makes a job and applies the given change; the cancelled one goes through
        // the queue's own cancel.
        job("Done job") { it.copy(status = "done", phase = "Completed", result = JobResult("ok")) }
        job("Failed job") { it.copy(status = "failed", phase = "Failed", error = "Page error") }
        job("Cancelled job").also { service.queue.cancel(it.id) }
        val all = listOf("Done job", "Failed job", "Cancelled job")
        // shows asserts that exactly the given titles, out of the three, are on screen.
        fun shows(vararg titles: String) = all.forEach {
            if (it in titles) compose.onNodeWithText(it).assertExists() else compose.onNodeWithText(it).assertDoesNotExist()
        }
        shows(*all.toTypedArray())
        pick("Done"); shows("Done job")
        pick("Failed"); shows("Failed job")
        pick("Cancelled"); shows("Cancelled job")
        // No job is queued, so the Queued filter shows the empty-list hint.
        pick("Queued"); shows()
        compose.onNodeWithText("Jobs sent through the CLI, API, or Android sharing appear here.").assertExists()
        pick("All"); shows(*all.toTypedArray())

        // The queue starts paused on this page.
        compose.onNodeWithText("Paused").assertExists()
        click("Resume")
        assertFalse(service.queue.paused.value)
        compose.onNodeWithText("Paused").assertDoesNotExist()
        click("Pause")
        assertTrue(service.queue.paused.value)
        compose.onNodeWithText("Paused").assertExists()

        // Done, failed and cancelled all count as finished, so all three jobs are removed.
        click("Clear finished")
        shows()
        assertTrue(service.queue.jobs.value.isEmpty())

        // Export saves the step-0 report through the document picker.
        click("Export")
        val file = File(TestApp.app.cacheDir, "report.json")
        // The export starts an activity for result with the suggested file name; the test answers
        // it with a file Uri in cacheDir.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals("promptline-step0-report.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitUntil(5_000) { file.length() > 0 }
        // The written file must equal reportText of the service's current report.
        assertEquals(service.repository.reportText(service.report.value), file.readText())
    }

    @Test
    fun theJobPageCopiesTheReplySharesTheLogAndRemovesTheJob() = compose.pages {
        val job = job("Answered") {
            it.copy(status = "done", phase = "Completed", attempts = 1, result = JobResult("Green tea, 80 °C, two minutes."))
        }
        click("Answered")
        compose.onNodeWithText("Green tea, 80 °C, two minutes.").assertExists()
        scrollTo("Copy reply").performClick()
        val clipboard = TestApp.app.getSystemService(ClipboardManager::class.java)
        // The reply is copied as the first item of the primary clip.
        assertEquals("Green tea, 80 °C, two minutes.", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        shot("job")

        scrollTo("Share log").performClick()
        var chooser: Intent? = null
        // The chooser is started asynchronously, so the activity is checked on each poll until one
        // appears.
        compose.waitUntil(10_000) { scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the share intent itself, which carries the log as JSON.
        val log = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", log.type)

        // Remove deletes the job from the queue and returns to the list.
        scrollTo("Remove").performClick()
        compose.onNodeWithText("Your queue").assertExists()
        compose.onNodeWithText("Answered").assertDoesNotExist()
        assertEquals(null, service.queue.get(job.id))
    }

    @Test
    fun savingAResultImageShowsANoticeUntilDismissed() = compose.pages {
        val job = job("Drawn")
        // A real file in the job's result directory, so saving has bytes to copy.
        val image = File(service.repository.resultDirectory(job.id).apply { mkdirs() }, "cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        service.queue.update(job.id) { it.copy(status = "done", phase = "Completed", attempts = 1, result = JobResult(images = listOf(image.path))) }
        click("Drawn")
        scrollTo("Save to gallery").performClick()
        // The notice stays on screen until Dismiss is tapped.
        waitFor("Image saved to Pictures/Promptline")
        click("Dismiss")
        compose.onNodeWithText("Image saved to Pictures/Promptline").assertDoesNotExist()
    }
}
