/*
 * Saves the job through the queue's store, then completes the shared deferred. On failure it fails
 * the deferred with the same error and rethrows it.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.data.JobRecord
import kotlinx.coroutines.CompletableDeferred

internal class JobSaveStep(private val queue: JobQueue, private val job: JobRecord, private val saved: CompletableDeferred<Unit>) {
    suspend operator fun invoke() {
        try { queue.store.save(job); saved.complete(Unit) } catch (error: Exception) { saved.completeExceptionally(error); throw error }
    }
}
