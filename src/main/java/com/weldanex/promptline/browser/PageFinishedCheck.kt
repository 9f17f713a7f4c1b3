package com.weldanex.promptline.browser

import kotlinx.coroutines.delay
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads current-page readiness shortly after a page finishes loading. It
 * records the page language and, when a signed-in composer is present, how
 * many composer openers were found:
 *
 * - `0` openers: `"missing"`
 * - `1` opener: no issue
 * - more openers: `"ambiguous"`
 */
internal class PageFinishedCheck(
    private val host: BrowserHost,
    private val tab: BrowserTab,
) {
    suspend fun run() {
        // Gives the page time to settle after loading finishes before readiness is read.
        delay(800)
        // Skips the check if, during the wait, the tab was closed, its renderer failed, it started
        // loading again or a job took it.
        if (
            !host.tabs.value.contains(tab) ||
            tab.failed ||
            tab.loading.value ||
            tab.jobId.value != null
        ) return

        // Any evaluation error or missing key leaves the previous language and issue unchanged.
        runCatching {
            val expression =
                "return window.__promptlineControls.readiness(" +
                    BrowserHost.quote(tab.provider) + "," +
                    BrowserHost.quote(host.inputSelector(tab.provider)) + "," +
                    BrowserHost.quote(host.plusSelector(tab.provider)) +
                    ");"
            val state = host.eval(tab, expression).jsonObject
            tab.pageLanguage.value = state["language"]!!.jsonPrimitive.content
            // The issue is only rewritten while a signed-in composer is present; otherwise the old
            // value stays.
            if (state["signedInComposer"]!!.jsonPrimitive.boolean) {
                tab.automationIssue.value = when (state["openerCount"]!!.jsonPrimitive.int) {
                    0 -> "missing"
                    1 -> ""
                    else -> "ambiguous"
                }
            }
        }
    }
}
