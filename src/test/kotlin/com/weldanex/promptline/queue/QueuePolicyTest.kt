/*
 * Checks QueuePolicy's pure rules against settings built inline: when a queued job may start, how
 * a job's conversation key is formed, how a job left running is recovered, and when a retry is
 * allowed. The three providers share one template: a caps its own running jobs at one, b keeps the
 * defaults, and c sets chatMode to same, while the queue allows three running jobs and two
 * retries. Every check runs at the fixed time now, so the notBefore and nextAt edges are exact.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QueuePolicyTest {
    /**
     * %s takes the provider key, giving each provider its own newChatUrl host.
     */
    private val provider = """"newChatUrl":"https://%s.example/","selectors":{"input":"textarea","submit":"button","response":"article"}"""
    private val settings = Settings.parse(
        """{"queue":{"maxTabs":3,"maxRetries":2},"providers":{
          "a":{${provider.format("a")},"maxTabs":1},
          "b":{${provider.format("b")}},
          "c":{${provider.format("c")},"chatMode":"same"}}}""",
    )
    private val now = 1_000_000L

    private fun job(provider: String, status: String = "queued", session: String = "", chatUrl: String = "") =
        JobRecord(id = "$provider-$status-$session-$chatUrl", provider = provider, status = status, session = session, chatUrl = chatUrl)

    /**
     * The job under test is appended to the running list, so eligible finds it among the queue's
     * jobs; nextAt is the time before which the queue stays asleep.
     */
    private fun eligible(job: JobRecord, running: List<JobRecord> = emptyList(), nextAt: Long = 0) =
        QueuePolicy.eligible(job, running + job, settings, now, nextAt)

    @Test
    fun eligibleHoldsJobsBackByTimeTabLimitsAndSharedConversation() {
        assertTrue(eligible(job("b")))
        assertFalse("not before", eligible(job("b").copy(notBefore = now + 1)))
        // notBefore equal to now already counts as due, while one millisecond later holds the job
        // back.
        assertTrue(eligible(job("b").copy(notBefore = now)))
        assertFalse("queue asleep", eligible(job("b"), nextAt = now + 1))
        assertFalse("only queued jobs start", eligible(job("b", "failed")))
        // queue.maxTabs counts every running job; provider a allows one running job of its own.
        val three = listOf(job("b", "running", "1"), job("b", "running", "2"), job("c", "running", "3"))
        assertFalse("global maxTabs", eligible(job("b"), three))
        // Only running jobs count toward the limit: swapping the third running job for a done one
        // frees a tab.
        assertTrue(eligible(job("b"), three.take(2) + job("b", "done")))
        assertFalse("provider maxTabs", eligible(job("a"), listOf(job("a", "running"))))
        // Provider a's cap counts only its own jobs, so a running b job does not block it.
        assertTrue(eligible(job("a"), listOf(job("b", "running"))))
        // A running job on the same conversation holds back another on it.
        assertFalse("same session", eligible(job("b", session = "s"), listOf(job("b", "running", "s"))))
        assertTrue(eligible(job("b", session = "t"), listOf(job("b", "running", "s"))))
        // The two URLs differ in query and trailing slash, yet count as one conversation.
        assertFalse("same URL", eligible(job("b", chatUrl = "https://b.example/c/1?x=1"), listOf(job("b", "running", chatUrl = "https://b.example/c/1/"))))
        // With chatMode same and no session or URL, both c jobs fall on one shared conversation.
        assertFalse("same-chat mode", eligible(job("c"), listOf(job("c", "running"))))
        assertTrue("new-chat mode", eligible(job("b"), listOf(job("b", "running"))))
    }

    @Test
    fun chatKeyPrefersTheUrlThenTheSessionThenSameChatMode() {
        val c = settings.provider("c")
        // The URL key drops the trailing slash, query and fragment, and it wins over the session.
        assertEquals("url:https://c.example/c/7", QueuePolicy.chatKey(job("c", session = "s", chatUrl = "https://c.example/c/7/?q=1#top"), c))
        // Without a URL, the key joins provider, profile and session.
        assertEquals("c:2:s", QueuePolicy.chatKey(job("c", session = "s").copy(profile = 2), c))
        // With neither, only same-chat mode gives a key; b gets null, so b jobs never share a
        // conversation.
        assertEquals("c:0:__same", QueuePolicy.chatKey(job("c"), c))
        assertNull(QueuePolicy.chatKey(job("b"), settings.provider("b")))
    }

    @Test
    fun recoverFailsInterruptedRunsAndLeavesOthers() {
        // Only a job still marked running changes; the others come back as the very same instance,
        // which assertSame checks.
        val recovered = QueuePolicy.recover(job("b", "running"))
        assertEquals("failed", recovered.status)
        assertEquals("Interrupted", recovered.phase)
        assertEquals(
            "Process ended. Inspect the conversation before retrying; the provider may have received this prompt.",
            recovered.error,
        )
        assertTrue(recovered.finishedAt != null)
        listOf("queued", "done", "failed", "cancelled").map { job("b", it) }.forEach { assertSame(it, QueuePolicy.recover(it)) }
    }

    @Test
    fun retryAllowedUpToMaxRetriesAndNeverAfterASendAttempt() {
        // With maxRetries 2, two attempts still allow a retry and three do not; once a send was
        // attempted, a retry is refused even after a single attempt.
        assertTrue(QueuePolicy.retryAllowed(job("b").copy(attempts = 2), settings))
        assertFalse(QueuePolicy.retryAllowed(job("b").copy(attempts = 3), settings))
        assertFalse(QueuePolicy.retryAllowed(job("b").copy(attempts = 1, sendAttempted = true), settings))
    }
}
