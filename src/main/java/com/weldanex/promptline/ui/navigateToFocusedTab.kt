/*
 * Opens the Browser page on the currently focused tab id by passing the shared navigation states
 * to navigate. A null focused tab leaves all of them untouched.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldanex.promptline.service.PromptlineService

internal fun navigateToFocusedTab(
    focusedTab: State<String?>,
    service: PromptlineService,
    selectedJob: MutableState<String?>,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>
) {
    focusedTab.value?.let { id ->
        navigate(service, selectedJob, page, expandedBrowser, history, "Browser", tabId = id)
    }
}
