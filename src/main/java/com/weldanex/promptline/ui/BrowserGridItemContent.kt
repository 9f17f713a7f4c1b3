package com.weldanex.promptline.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

/**
 * `itemContent` for the browser tab grid: renders a [BrowserTabCard] for every [BrowserTab].
 * Reload and close are routed through `onAction`; the card callbacks are remembered
 * per tab.
 */
class BrowserGridItemContent(
    private val items: List<BrowserTab>,
    private val service: PromptlineService,
    private val onAction: (() -> Unit) -> Unit,
    private val onExpand: (String) -> Unit,
    private val jobs: State<List<JobRecord>>,
    private val inputTab: State<String?>,
    private val runningTabId: State<String?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val tab = items[index]
        val actions = jobs.value
        // A null inputTab or runningTabId matches no tab.
        val runningInput = tab.id == inputTab.value
        val running = tab.id == runningTabId.value

        // Rebuilt when onAction, service or this tab instance changes, so the callback never
        // targets a stale tab. Otherwise the same lambda is reused.
        // Reload is handed to onAction instead of being run here.
        val reload = remember(onAction, service, tab) { { onAction { service.reloadTab(tab) } } }
        val close = remember(onAction, service, tab) { { onAction { service.closeTab(tab) } } }
        // The service is not captured, so only onExpand and the tab count.
        val expand = remember(onExpand, tab) { { onExpand(tab.id) } }

        BrowserTabCard(
            service,
            tab,
            actions,
            runningInput,
            running,
            reload,
            close,
            expand,
        )
    }
}
