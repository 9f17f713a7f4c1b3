/*
 * Holds the queue rules: whether a queued job may start given running jobs, tab limits and
 * conversation conflicts; how a job maps to a conversation key; how interrupted runs are marked
 * failed; and when a retry is allowed.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.string

object QueuePolicy {
    fun eligible(
        job: JobRecord,
        all: List<JobRecord>,
        settings: Settings,
        now: Long,
        nextAt: Long,
    ): Boolean {
        if (job.status != "queued" || job.notBefore > now || nextAt > now) return false
        if (job.provider !in settings.providers) return false
        val running = all.filter { it.status == "running" }
        val provider = settings.provider(job.provider)
        if (running.size >= settings.queue.maxTabs) return false
        // A provider maxTabs of zero or less means no per-provider cap.
        if (provider.maxTabs > 0 && running.count { it.provider == job.provider } >= provider.maxTabs) return false
        // A job may not start while another running job uses the same conversation.
        val key = chatKey(job, provider) ?: return true
        return running.none { chatKey(it, settings.provider(it.provider)) == key }
    }

    /**
     * A URL key ignores the query and fragment, so two jobs on the same chat page collide. Null
     * means a fresh chat that never conflicts.
     */
    fun chatKey(job: JobRecord, provider: Provider): String? = when {
        job.chatUrl.isNotBlank() -> "url:${stripUrl(job.chatUrl)}"
        job.session.isNotBlank() -> "${job.provider}:${job.profile}:${job.session}"
        provider.raw.string("chatMode", "new") == "same" -> "${job.provider}:${job.profile}:__same"
        else -> null
    }

    fun recover(job: JobRecord): JobRecord = if (job.status == "running") job.copy(
        status = "failed",
        finishedAt = System.currentTimeMillis(),
        phase = "Interrupted",
        error = "Process ended. Inspect the conversation before retrying; the provider may have received this prompt.",
    ) else job

    /**
     * With maxRetries 2, a job at 2 attempts may still retry; a job whose send was attempted never
     * does.
     */
    fun retryAllowed(job: JobRecord, settings: Settings): Boolean =
        !job.sendAttempted && job.attempts <= settings.queue.maxRetries

    /**
     * For example, "chat/1/?x=2#top" becomes "chat/1".
     */
    fun stripUrl(url: String): String =
        url.substringBefore('#').substringBefore('?').trimEnd('/')
}
