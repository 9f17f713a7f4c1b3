package com.weldanex.promptline.automation

import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.string
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Runner(
    private val host: BrowserHost,
    internal val tab: BrowserTab,
    internal val provider: Provider,
    internal val log: (String) -> Unit,
    private val diagnostic: (JsonObject) -> Unit = {}
) {

    private suspend fun type(prompt: String) {
        val sel = q("[data-promptline-editor]")
        val text = q(prompt)
        val configured = (provider.raw["typing"] as? JsonObject)
            ?.string("method", "paste")
            ?: "paste"
        // The configured method is tried first; distinct() drops it from the fallbacks when it is
        // already one of them, so no method runs twice.
        val methods = listOf(configured, "paste", "execCommand", "insertText").distinct()
        for (method in methods) {
            diagnostic(buildJsonObject {
                put("stage", "typing_attempt")
                put("method", method)
                put("characters", prompt.length)
            })
            try {
                focusComposer()
                if (method == "insertText") {
                    eval("const el=k.one($sel,{visible:true});k.clear(el);k.caretToEnd(el);return true;")
                    host.insertText(tab, prompt)
                } else {
                    val js = "const el=k.one($sel,{visible:true}); k.clear(el); k.caretToEnd(el); " +
                        "if(el.tagName==='TEXTAREA'||el.tagName==='INPUT'){ " +
                        "Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el),'value').set.call(el,$text); " +
                        "el.dispatchEvent(new Event('input',{bubbles:true})); } " +
                        "else if(${q(method)}==='paste') { " +
                        "const dt=new DataTransfer();dt.setData('text/plain',$text);" +
                        "el.dispatchEvent(new ClipboardEvent('paste',{clipboardData:dt,bubbles:true,cancelable:true})); } " +
                        "else {document.execCommand('insertText',false,$text);} return true;"
                    eval(js)
                }
                // A typed prompt counts only if it is present on three consecutive samples.
                var stable = 0
                // Eight samples 150 ms apart give about 1.2 s; success needs three matches in a
                // row, so the earliest is at 450 ms.
                repeat(8) {
                    delay(150)
                    // Whitespace is collapsed on both sides, so spacing or line-break differences
                    // do not count as a mismatch.
                    val typed = eval(
                        "return k.textOf(k.one($sel,{visible:true})).replace(/\\s+/g,' ').trim() === $text.replace(/\\s+/g,' ').trim();"
                    ).jsonPrimitive.boolean
                    stable = if (typed) stable + 1 else 0
                    if (stable >= 3) {
                        typingDiagnostic("typing_verified", method)
                        tab.automationIssue.value = ""
                        log("Typed prompt using $method")
                        return
                    }
                }
                typingDiagnostic("typing_not_retained", method)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                typingDiagnostic("typing_failed", method)
                log("Typing with $method failed: ${e.message}; trying the next method")
            }
        }
        tab.automationIssue.value = "typing"
        error("Prompt did not stick in the composer")
    }

}
