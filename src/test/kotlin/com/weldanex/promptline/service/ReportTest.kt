/*
 * Builds one completed and one still-running ChatGPT job on a first service, sends screen-off and
 * screen-on broadcasts around two minutes of looper time, then starts a second service without
 * destroying the first and checks the report it loads. The completed job keeps its run record
 * field by field, and the running one comes back as Interrupted with its screen-off time kept.
 */
package com.weldanex.promptline.service

import android.content.Intent
import android.os.Looper
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.TestApp.app
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.JobResult
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.RunRecord
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11: run records filled from the queue, screen-off time, and the report saved across a restart. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @Test
    fun reportSurvivesARestartWithTheRunningRunInterrupted() {
        val first = TestApp.startService().get()
        first.queue.pause(true)
        // A real attachment file gives the job one input image; its contents do not matter.
        val photo = File(app.filesDir, "attachments/cat.png").apply { parentFile!!.mkdirs(); writeText("png") }
        val done = first.addJob(JobInput("chatgpt", "draw", images = listOf(photo.path)))
        first.queue.update(done.id) { it.copy(status = "running") }
        first.queue.update(done.id) {
            it.copy(status = "done", finishedAt = 5, attachmentsDelivered = true, sendConfirmed = true,
                result = JobResult("A cat", images = listOf("cat.png"), chatUrl = "https://chatgpt.com/c/1"))
        }
        first.notifyCompleted(first.queue.get(done.id)!!)
        val running = first.addJob(JobInput("chatgpt", "again"))
        first.queue.update(running.id) { it.copy(status = "running") }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // idleFor moves the looper's clock forward by two minutes, which becomes the 120 000 ms
        // screen-off stretch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The wait reads the saved report through a fresh Repository, so the second service is
        // sure to find the screen-off time on disk.
        TestApp.idleUntil { Repository(app).report().runs.getOrNull(1)?.longestScreenOffMs == 120_000L }

        // The process ends without onDestroy; the next service reads what was saved on each change.
        val second = TestApp.startService()
        // The first two runs are, in order, the completed job and the one left running.
        val (completed, interrupted) = second.get().report.value.runs
        assertEquals(
            RunRecord(done.id, "chatgpt", "draw", "Completed", 0, 5, 1, true, true, "A cat", listOf("cat.png"), "https://chatgpt.com/c/1"),
            completed.copy(startedAt = 0),
        )
        assertEquals(listOf(running.id, "Interrupted", 120_000L), listOf(interrupted.id, interrupted.status, interrupted.longestScreenOffMs))
        assertEquals("Process ended; no automatic re-send. Inspect the chat before starting another run.", interrupted.error)
        second.destroy()
    }
}
