/*
 * Queues a job, then opens the Job page for it.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.service.PromptlineService

suspend fun addJobAndNavigate(service: PromptlineService, input: JobInput, selectedJob: MutableState<String?>, page: MutableState<String>, expandedBrowser: MutableState<String?>, history: MutableState<List<String>>) {
    // Navigation uses the id of the job that add returns, so it runs only after queueing succeeds.
    val job = service.queue.add(input); navigate(service, selectedJob, page, expandedBrowser, history, "Job", jobId = job.id)
}
