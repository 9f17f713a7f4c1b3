/*
 * Feeds JobQueue.add one invalid JobInput after another on a service started under Robolectric,
 * and checks that each is refused with its exact message and that none is stored.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.Sketch
import com.weldanex.promptline.data.Stroke
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobQueueAddTest {
    @Test
    fun addRejectsJobsTheQueueCannotRun() {
        val service = TestApp.startService()
        val queue = service.get().queue
        // rejected returns the message of whatever add throws, or null when add succeeds, so a
        // wrongly accepted job fails the comparison against null instead of throwing here.
        fun rejected(input: JobInput) = runBlocking { runCatching { queue.add(input) }.exceptionOrNull()?.message }
        val job = JobInput(provider = "chatgpt", prompt = "hi")
        // One stroke from a fixed centre point to the given point; passing three floats makes a
        // point with three values, which the coordinate check also refuses.
        fun sketch(vararg point: Float) = Sketch(listOf(Stroke(listOf(listOf(0.5f, 0.5f), point.toList()))))

        assertEquals("Unknown provider: nope", rejected(job.copy(provider = "nope")))
        val empty = "Prompt, attachments or sketch required"
        // A prompt of only whitespace counts as empty, and so does an empty Sketch with no
        // strokes.
        assertEquals(empty, rejected(job.copy(prompt = " \n")))
        assertEquals(empty, rejected(job.copy(prompt = "", sketch = Sketch())))
        val foreign = "Conversation must belong to the selected provider"
        // Each URL is its own assertion message; they differ from a chatgpt conversation in host,
        // in scheme, and in having a user part before the host.
        listOf("https://gemini.google.com/app/1", "http://chatgpt.com/c/1", "https://me@chatgpt.com/c/1").forEach {
            assertEquals(it, foreign, rejected(job.copy(chatUrl = it)))
        }
        assertEquals(foreign, rejected(job.copy(provider = "gemini", chatUrl = "https://chatgpt.com/c/1")))
        listOf("ftp://127.0.0.1/done", "file:///data/done", "javascript:alert(1)").forEach {
            assertEquals(it, "Callback must be HTTP or HTTPS", rejected(job.copy(callbackUrl = it)))
        }
        val points = "Sketch points must be normalized x/y coordinates"
        assertEquals(points, rejected(job.copy(sketch = sketch(1.01f, 0.5f))))
        assertEquals(points, rejected(job.copy(sketch = sketch(0.5f, -0.1f))))
        assertEquals(points, rejected(job.copy(sketch = sketch(Float.NaN, 0.5f))))
        assertEquals(points, rejected(job.copy(sketch = sketch(0.5f, 0.5f, 0.5f))))
        // Every refusal happens before anything is stored, so the job list is still empty after
        // all the attempts.
        assertEquals(emptyList<Any>(), queue.jobs.value)
        service.destroy()
    }
}
