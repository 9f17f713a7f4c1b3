/*
 * A composable effect that navigates to the Shared page when the shared flag is true.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

@Composable
fun navigateIfShared(shared: Boolean, service: PromptlineService, selectedJob: MutableState<String?>, page: MutableState<String>, expandedBrowser: MutableState<String?>, history: MutableState<List<String>>) {
    // Keyed on shared, so it reruns only when the flag changes, not on every recomposition.
    LaunchedEffect(shared) {
        if (shared) navigate(service, selectedJob, page, expandedBrowser, history, "Shared")
    }
}
