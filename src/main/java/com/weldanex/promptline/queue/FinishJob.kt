/*
 * Winds down a job's run on its browser tab by releasing held input, ending automation and
 * unlinking the tab from the job. It then decides whether the tab stays open for manual inspection
 * or closes. A job that is no longer active is persisted through the write channel and reported.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

internal suspend fun JobQueue.finishJob(ownsInput: Boolean, id: String, tab: BrowserTab) {
    // Input is released and unlocked only when this run holds it.
    if (ownsInput) {
        requestInput(null)
        input.unlock(id)
    }
    browser.finishAutomation(tab)
    tab.pendingFiles = null
    tab.jobId.value = null
    tab.lastJobId = id
    val job = get(id)
    job?.let { diagnose(id, if (it.status == "queued") "retry_scheduled" else "run_${it.status}") }
    if (browser.tabs.value.contains(tab)) {
        // The first matching branch wins. A kept tab, a job whose prompt was sent but did not
        // finish, or an error mentioning "logged" leaves the tab open in manual mode. Otherwise
        // the tab closes per the job's setting or the global default.
        when {
            job?.keepTab == true -> {
                tab.manual.value = true
            }
            job != null && job.sendAttempted && job.status != "done" -> tab.manual.value = true
            job?.error?.contains("logged", true) == true -> {
                tab.manual.value = true
            }
            job == null || (job.closeTab ?: settings().queue.closeTabAfterJob) -> browser.close(tab)
        }
    }
    job?.takeUnless(JobRecord::active)?.also { closed ->
        // The write channel persists the record and then signals that it has been flushed.
        val flushed = CompletableDeferred<Unit>()
        writes.send {
            persist(closed)
            flushed.complete(Unit)
        }
        // The wait is capped at five seconds, and a timeout only raises a notice, so completion is
        // still reported.
        runCatching {
            withTimeout(5_000) {
                flushed.await()
            }
        }.onFailure { notice("Could not persist completed job: ${it.message}") }
        completed(closed)
        callback(closed)
    }
    if (job == null) repository.purgeJob(id)
    workers.remove(id)
    // maxOf keeps any later start time already set; with a sleep of 2000 at now 10000, nextAt
    // becomes at least 12000.
    nextAt = maxOf(nextAt, System.currentTimeMillis() + settings().queue.sleepBetweenJobsMs)
    changed()
}
