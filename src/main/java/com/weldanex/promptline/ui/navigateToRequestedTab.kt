package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldanex.promptline.service.PromptlineService

internal fun navigateToRequestedTab(
    requestedTab: State<String?>,
    service: PromptlineService,
    selectedJob: MutableState<String?>,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>
) {
    // Only whether a tab is requested matters here; its id is not passed on.
    requestedTab.value?.let {
        navigate(service, selectedJob, page, expandedBrowser, history, "Browser")
    }
}
