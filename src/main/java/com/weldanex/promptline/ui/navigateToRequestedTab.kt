/*
 * Does the same as the focused-tab variant but reads a requested tab id. When that id is null,
 * navigate is not called and the page, selection and history states keep their values.
 */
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
    // The requested id is passed, so Browser opens on that tab.
    requestedTab.value?.let { id ->
        navigate(service, selectedJob, page, expandedBrowser, history, "Browser", tabId = id)
    }
}
