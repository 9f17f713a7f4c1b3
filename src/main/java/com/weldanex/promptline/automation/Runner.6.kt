package com.weldanex.promptline.automation

import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.string
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class Runner(private val host: BrowserHost, val tab: BrowserTab, val log: (String) -> Unit) {
    private suspend fun selectThinking(config: JsonObject, want: String) {
        // If the thinking control cannot be found, keep the account's current mode.
        val item = try {
            menuOpener(pickerButton(string(config, "buttonSelector")), "thinking")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An ambiguous match is a real error; any other failure clears the issue and keeps the
            // current mode.
            if (tab.automationIssue.value == "ambiguous") throw error
            tab.automationIssue.value = ""
            log("Thinking control unavailable; using the account's current mode (requested $want)")
            return
        }
        if (!exists(item)) {
            log("Thinking control unavailable; using the account's current mode (requested $want)")
            return
        }
        val levels = config["levels"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        when (string(config, "mode")) {
            "slider" -> {
                click(item)
                try {
                    // Polls every 500 ms for up to 5 seconds, about ten checks, before giving up
                    // on the slider.
                    val sliderVisible = withTimeoutOrNull(5_000) {
                        while (!exists(string(config, "sliderSelector"))) delay(500)
                        true
                    } ?: false
                    if (!sliderVisible) {
                        log("Thinking control unavailable; using the account's current mode (requested $want)")
                        return
                    }
                    val index = Thinking.resolve(levels, want)
                    // Last status read; a repeated status means the slider did not move.
                    var lastStatus = ""
                    // Each pass moves at most one step, so only twelve level changes are tried.
                    repeat(12) {
                        val slider = q(string(config, "sliderSelector"))
                        val status = q(string(config, "statusSelector"))
                        // Levels are passed to the script as a JSON array so each label arrives
                        // quoted.
                        val levelArray = JsonArray(levels.map { JsonPrimitive(it) })
                        val pill = q(item)
                        // Reads, in order: visible status text, then a described text whose first
                        // comma part matches a level, ignoring case and a trailing period, then
                        // the pill label. Otherwise it throws.
                        val text = eval("const slider=k.one($slider,{visible:true});const status=k.one($status,{visible:true});if(status?.textContent.trim())return status.textContent.trim();const descriptions=(slider?.getAttribute('aria-describedby')||'').split(/\\s+/).map(id=>document.getElementById(id)?.textContent.trim()||'');const labels=$levelArray;const known=text=>labels.some(label=>text.split(',')[0].trim().replace(/\\.$/,'').toLowerCase()===label.toLowerCase());const described=descriptions.find(known);if(described)return described;const pill=k.one($pill,{visible:true});const label=pill?k.label(pill).trim():'';if(known(label))return label;throw new Error('Cannot read thinking status');").jsonPrimitive.content
                        val direction = Thinking.step(levels, index, text)
                        if (direction == 0) { log("Thinking: ${levels[index]}"); return }
                        // An unchanged reading after a key press means the slider is stuck, so
                        // stop.
                        if (text == lastStatus) throw IllegalStateException("Thinking slider did not move from $text")
                        lastStatus = text
                        val controlReady = q(string(config, "sliderSelector"))
                        // Focus the slider so the key press reaches it.
                        eval("k.one($controlReady,{visible:true}).focus();return true;")
                        delay(200)
                        host.key(tab, if (direction > 0) 22 else 21)
                        delay(300)
                    }
                    throw error("Could not select thinking level ${levels[index]}")
                } finally {
                    // Runs on every exit, including the early return and thrown errors.
                    host.key(tab, 111)
                    delay(300)
                }
            }
            else -> pickMenu(item, string(config, "itemSelector"), levels[Thinking.resolve(levels, want)], "thinking")
        }
    }

}
