/*
 * Shows a job in the browser. A live tab whose id equals the job's tabId is reused. Otherwise the
 * provider is reopened with the first non-blank of the result, observed and stored chat URLs, or
 * null if all are blank. Navigate then targets Browser with that tab's id.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

internal fun openJobTab(
    service: PromptlineService,
    job: JobRecord,
    selectedJob: MutableState<String?>,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>
) {
    val existing = service.browser.tabs.value.firstOrNull { it.id == job.tabId }
    // Reopen the provider at the best known chat URL when the job's tab is gone
    val target = existing ?: service.openProvider(
        job.provider,
        job.profile,
        job.result?.chatUrl?.takeIf(String::isNotBlank)
            ?: job.observedChatUrl.takeIf(String::isNotBlank)
            ?: job.chatUrl.takeIf(String::isNotBlank)
    )
    navigate(service, selectedJob, page, expandedBrowser, history, "Browser", tabId = target.id)
}
