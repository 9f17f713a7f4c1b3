package com.weldanex.promptline.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.service.PromptlineService

/**
 * `itemContent` for the browser tab grid: renders a [BrowserTabCard] for every [BrowserTab].
 * Reload and close are routed through `onAction`; the card callbacks are remembered
 * per tab.
 */
class BrowserGridItemContent(
    private val items: List<Any?>,
    private val service: PromptlineService,
    private val onAction: Function1<() -> Unit, Unit>,
    private val onExpand: (String) -> Unit,
    private val jobs: State<List<Any?>>,
    private val inputTab: State<String?>,
    private val runningTabId: State<String?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        sourceInformation(p3, "C542@23993L22:LazyGridDsl.kt#7791vq")
        var p4 = p4
        // Unset flag bits mean unknown: compare against the previous composition, marking p1
        // changed (4) or same (2).
        if ((p4 and 6) == 0) p4 = p4 or (if (p3.changed(p1)) 4 else 2)
        // The same check for the index, in bits 0x30: changed (32) or same (16).
        if ((p4 and 0x30) == 0) p4 = p4 or (if (p3.changed(p2)) 32 else 16)
        // The body is skipped only when the flags report the arguments unchanged; skipToGroupEnd
        // then keeps the previous output.
        if (p3.shouldExecute((p4 and 0x93) != 146, p4 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    p4,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)",
                )
            }
            // Fails if items holds anything other than a BrowserTab.
            val tab = items[p2] as BrowserTab
            p3.startReplaceGroup(-142492813)
            sourceInformation(
                p3,
                "C*354@23731L40,354@23783L39,354@23824L21,353@23618L227:PromptlineApp.kt#w7q09x",
            )
            val actions = jobs.value
            // A null inputTab or runningTabId matches no tab.
            val runningInput = tab.id == inputTab.value
            val running = tab.id == runningTabId.value

            // The three remember blocks read slots in order, so their sequence must stay fixed.
            sourceInformationMarkerStart(p3, -1667161099, "CC(remember):PromptlineApp.kt#9igjgp")
            // Rebuilt when onAction, service or this tab instance changes, so the callback never
            // targets a stale tab. Otherwise the same lambda is reused.
            val reloadChanged = p3.changed(onAction) or p3.changedInstance(service) or p3.changedInstance(tab)
            var reloadValue = p3.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on first composition.
            if (reloadChanged || reloadValue === Composer.Empty) {
                // Reload is handed to onAction instead of being run here.
                reloadValue = { onAction.invoke { service.reloadTab(tab) } }
                p3.updateRememberedValue(reloadValue)
            }
            val reload = reloadValue as () -> Unit
            sourceInformationMarkerEnd(p3)

            sourceInformationMarkerStart(p3, -1667159436, "CC(remember):PromptlineApp.kt#9igjgp")
            val closeChanged = p3.changed(onAction) or p3.changedInstance(service) or p3.changedInstance(tab)
            var closeValue = p3.rememberedValue()
            if (closeChanged || closeValue === Composer.Empty) {
                closeValue = { onAction.invoke { service.closeTab(tab) } }
                p3.updateRememberedValue(closeValue)
            }
            val close = closeValue as () -> Unit
            sourceInformationMarkerEnd(p3)

            sourceInformationMarkerStart(p3, -1667158142, "CC(remember):PromptlineApp.kt#9igjgp")
            // The service is not captured, so only onExpand and the tab count.
            val expandChanged = p3.changed(onExpand) or p3.changedInstance(tab)
            var expandValue = p3.rememberedValue()
            if (expandChanged || expandValue === Composer.Empty) {
                expandValue = { onExpand.invoke(tab.id) }
                p3.updateRememberedValue(expandValue)
            }
            val expand = expandValue as () -> Unit
            sourceInformationMarkerEnd(p3)

            BrowserTabCard(
                service,
                tab,
                actions,
                runningInput,
                running,
                reload,
                close,
                expand,
                p3,
                PromptlineService.`$stable`,
            )
            // Closes the group opened by startReplaceGroup above.
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p3.skipToGroupEnd()
        }
    }
}
