/*
 * Opens the Job page for a requested job id through navigate with the shared page state; a null id
 * changes nothing.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

internal suspend fun openJobEffect(openJob: String?, service: PromptlineService, selectedJob: MutableState<String?>, page: MutableState<String>, expandedBrowser: MutableState<String?>, history: MutableState<List<String>>) {
    openJob?.let { jobId -> navigate(service, selectedJob, page, expandedBrowser, history, "Job", jobId) }
}
