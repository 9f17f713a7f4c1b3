package com.weldanex.promptline.automation

import android.view.KeyEvent
import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class Runner(private val host: BrowserHost, val tab: BrowserTab, val log: (String) -> Unit) {

    private suspend fun pickMenu(chipSel: String, itemSel: String, name: String, what: String, pickerChip: Boolean) {
        // Blank selectors fail immediately rather than using up the retries.
        if (chipSel.isBlank() || itemSel.isBlank()) throw IllegalArgumentException("$what menu selectors are missing")
        log("Select $what: $name")
        repeat(3) { attempt ->
            var cs = chipSel
            // Model and thinking menus are opened through their picker button.
            if (what == "model" || what == "thinking") cs = pickerButton(cs)

            // Resolve the element that actually opens the menu.
            val attemptChipSel = menuOpener(cs, what)
            diagnose("${what}_before_open", attemptChipSel, itemSel, name, attempt + 1)
            eval("return window.__promptlineControls.beginMenu(${q(attemptChipSel)});")
            if (pickerChip) host.tap(tab, attemptChipSel) else click(attemptChipSel)
            diagnose("${what}_opened", attemptChipSel, itemSel, name, attempt + 1)
            try {
                var match = JsonObject(emptyMap())
                waitFor("$what item $name by attributes or configured identity", 3500) {
                    match = eval("""
                        return window.__promptlineControls.itemMatches(${q(itemSel)}, ${q(name)}, ${q(what)});
                    """.trimIndent()) as? JsonObject ?: JsonObject(emptyMap())
                    // A match counts only once it carries a selector, which the non-null reads
                    // below depend on.
                    match["selector"] != null
                }
                log("$what item: ${match["method"]?.jsonPrimitive?.content}")
                if (match["selected"]?.jsonPrimitive?.boolean == true) {
                    // The item is already selected; just close the menu.
                    host.key(tab, KeyEvent.KEYCODE_ESCAPE)
                } else if (pickerChip) {
                    host.tap(tab, match["selector"]!!.jsonPrimitive.content)
                } else {
                    click(match["selector"]!!.jsonPrimitive.content)
                }
                // Success clears any issue left by earlier failed attempts.
                tab.automationIssue.value = ""
                diagnose("${what}_selected", attemptChipSel, itemSel, name, attempt + 1)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only fills in "missing" when no other issue was recorded, so a more specific
                // message survives.
                if (tab.automationIssue.value.isBlank()) tab.automationIssue.value = "missing"
                diagnose("${what}_failed", attemptChipSel, itemSel, name, attempt + 1, e.message.orEmpty())
                host.key(tab, KeyEvent.KEYCODE_ESCAPE)
                // There are three attempts in total (0, 1, 2). Earlier failures close the menu
                // with Escape, wait 700 ms and retry. The last failure is rethrown.
                if (attempt == 2) throw e
                delay(700)
            }
        }
    }

}
