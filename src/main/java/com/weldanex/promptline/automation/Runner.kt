package com.weldanex.promptline.automation

import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.string
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Runner(
    private val host: BrowserHost,
    private val tab: BrowserTab,
    private val provider: Provider,
    private val repository: Repository,
    private val resultDir: File,
    private val log: (String) -> Unit,
    private val options: JobRecord? = null,
    private val send: suspend (suspend () -> Unit) -> Unit = { it() },
    private val prepared: (Boolean, Boolean, Boolean) -> Unit = { _, _, _ -> },
    private val attempting: () -> Unit = {},
    private val clickReceived: () -> Unit = {},
    private val diagnostic: (JsonObject) -> Unit = {},
    private val sent: () -> Unit,
) {
    private var pageRecoveries = 0

    // Every value placed in a script goes through this.
    private fun q(text: String): String = BrowserHost.quote(text)

    private suspend fun eval(body: String): JsonElement = host.eval(tab, body)

    private suspend fun exists(selector: String): Boolean {
        // A blank selector counts as absent and is never sent to the page.
        if (selector.isBlank()) return false
        val script =
            "return !!k.one(${q(selector)},{visible:true});"
        return eval(script).jsonPrimitive.boolean
    }

    private suspend fun menuOpener(configured: String, what: String): String {
        val script =
            "return window.__promptlineControls.opener(${q(provider.key)},${q(what)},${q(provider.selector("input"))},${q(configured)});"
        val result = eval(script).jsonObject
        // automationIssue is set before throwing so the tab keeps the reason: "ambiguous" for a
        // script error, "missing" when nothing was found.
        result["error"]?.let {
            tab.automationIssue.value = "ambiguous"
            error(it.jsonPrimitive.content)
        }
        if (result["found"]?.jsonPrimitive?.boolean != true) {
            tab.automationIssue.value = "missing"
            error("Cannot identify $what menu button; website language ${tab.pageLanguage.value.ifBlank { "unknown" }}. Share the job log.")
        }
        log("$what menu button: ${result["method"]?.jsonPrimitive?.content}")
        // Relies on a found result always carrying a selector; otherwise this throws.
        return result["selector"]!!.jsonPrimitive.content
    }

    private suspend fun menuItem(items: String, s: String, what: String): JsonObject {
        val script =
            "return window.__promptlineControls.item(${q(provider.key)},${q(what)},${q(s)},${q(items)});"
        val result = eval(script).jsonObject
        result["error"]?.let {
            tab.automationIssue.value = "ambiguous"
            error(it.jsonPrimitive.content)
        }
        return result
    }

    private suspend fun click(selector: String, text: String = "") {
        val method = (provider.raw["click"] as? JsonObject)?.string("method", "dom")
        // Clicks default to "dom" when the provider has no click object; "mouse" goes through
        // host.tap and returns before the 350 ms pause below.
        if (method == "mouse") {
            host.tap(tab, selector, text)
            return
        }
        // With a blank text this clicks the first visible, enabled match. Otherwise an exact match
        // on the normalised label or the first line of innerText wins, then a substring match. The
        // script throws when nothing is left.
        val script =
            "const elements=k.all(${q(selector)},{visible:true}).filter(e=>!k.disabled(e));const label=${q(text.lowercase())};const norm=e=>k.label(e).replace(/\\s+/g,' ').trim().toLowerCase();const exact=elements.find(e=>norm(e)===label||(e.innerText||'').split('\\n')[0].trim().toLowerCase()===label);const el=label?(exact||elements.find(e=>norm(e).includes(label))):elements[0];if(!el)throw new Error('No enabled element');k.domClick(el);return true;"
        eval(script)
        delay(350)
    }

    // Polls every 260 ms. The coroutine timeout is turned into a plain error naming the
    // description; exceptions from test itself pass through unchanged.
    private suspend fun waitFor(description: String, timeout: Long, test: suspend () -> Boolean) {
        try {
            withTimeout(timeout) {
                while (!test()) delay(260)
            }
        } catch (_: TimeoutCancellationException) {
            error("Timed out waiting for $description")
        }
    }

}
