/*
 * Wraps goBack with its state captured so it can be passed as a plain no-argument callback.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

internal class GoBackFunction(
    private val service: PromptlineService,
    private val page: MutableState<String>,
    private val expandedBrowser: MutableState<String?>,
    private val history: MutableState<List<String>>,
    private val selectedJob: MutableState<String?>
) : () -> Unit {
    /**
     * Each call reads the states' current values, not their values at construction time.
     */
    override fun invoke() {
        goBack(service, page, expandedBrowser, history, selectedJob)
    }
}
