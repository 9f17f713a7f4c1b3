package com.weldanex.promptline.automation

import android.os.SystemClock
import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Executes provider-specific JavaScript in the tab's page. DOM observation
 * runs inside the page.
 */
class Runner(
    private val host: BrowserHost,
    private val tab: BrowserTab,
    private val provider: Provider,
    private val log: (String) -> Unit,
    private val options: JobRecord? = null,
    /** Diagnostic sink for composer state; receives only secret-free metadata. */
    private val diagnostic: (JsonObject) -> Unit = {},
) {
    private var pageRecoveries = 0

    private suspend fun focusComposer() {
        val selector = q(provider.selector("input"))
        waitFor("editable composer", 5_000) {
            // Stale markers are cleared first so only one element carries the marker. Several
            // candidates fail at once instead of picking one, and none returns false so the wait
            // keeps polling.
            eval("document.querySelectorAll('[data-promptline-editor]').forEach(e=>e.removeAttribute('data-promptline-editor'));const editors=k.all($selector,{visible:true}).filter(e=>{const r=e.getBoundingClientRect();return r.width>0&&r.height>0&&!e.closest('[aria-hidden=true],[inert]')&&!k.disabled(e)&&(e.isContentEditable||((e.tagName==='TEXTAREA'||e.tagName==='INPUT')&&!e.readOnly));});if(editors.length>1)throw new Error('Ambiguous editable composer');if(!editors.length)return false;editors[0].setAttribute('data-promptline-editor','true');return true;")
                .jsonPrimitive.boolean
        }
        host.tap(tab, "[data-promptline-editor]")
        // The marker is queried again after the tap. If the page re-rendered and dropped it, this
        // throws rather than moving the caret in a different element.
        eval("const el=k.one('[data-promptline-editor]',{visible:true});if(!el)throw new Error('Composer changed during focus');k.caretToEnd(el);return true;")
        host.hideKeyboard(tab)
    }

    private suspend fun typingDiagnostic(
        stage: String,
        method: String,
    ) {
        val state = try {
            eval(
                "const els=k.all(${q(provider.selector("input"))},{visible:true});const el=k.one('[data-promptline-editor]',{visible:true})||els[0],active=document.activeElement,selection=getSelection();return {documentFocus:document.hasFocus(),editorCount:els.length,characters:el?k.textOf(el).length:0,editable:!!el?.isContentEditable,activeTag:active?.tagName||'',editorFocused:!!el&&(active===el||el.contains(active)),selectionInside:!!el&&!!selection?.anchorNode&&el.contains(selection.anchorNode),inputMode:el?.getAttribute('inputmode')||'',connected:!!el?.isConnected};",
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled job is not treated as a failed diagnostic.
            throw e
        } catch (e: Exception) {
            // A failed query still reports the stage and method, with a null editor state.
            JsonNull
        }
        diagnostic(
            buildJsonObject {
                put("stage", stage)
                put("method", method)
                put("editorState", state)
            },
        )
    }

    // The Kotlin boolean is written into the script as a JS literal. With no responseDone
    // selector, done is always true.
    suspend fun snapshot(): JsonObject = eval(
        "const s=${provider.selectors}; if(${provider.key == "chatgpt"}) {s.response += ', [data-turn=assistant]'; s.responseTurn = [s.responseTurn,'[data-turn=assistant]'].filter(Boolean).join(', ');} const r=k.response(s.response,s.responseText,${provider.minImageSize},${q(provider.imageSelector)});const el=k.last(s.response);const root=(el&&s.responseTurn&&el.closest(s.responseTurn))||el;const pendingImages=el?k.all(${q(provider.imageSelector)},{root:el}).filter(i=>{const rect=i.getBoundingClientRect();return i.src&&!i.complete&&Math.max(rect.width,rect.height)>=${provider.minImageSize};}).length:0;return {...r,pendingImages,generating:!!k.one(s.stop,{visible:true}),done:!s.responseDone||!!(root&&k.one(s.responseDone,{visible:true,root})),errors:k.all(s.responseError,{visible:true}).length,pageError:!!k.one(s.pageError,{visible:true})};",
    ).jsonObject

    private suspend fun waitResponse(before: JsonObject): JsonObject {
        val startCount = before.getValue("count").jsonPrimitive.int
        val startErrors = before.getValue("errors").jsonPrimitive.int
        var latest = before
        // Any sign of activity ends this wait, including errors, so a failed send does not sit out
        // the whole start timeout.
        waitFor("response to start", provider.timeout("responseStartMs", 90_000)) {
            latest = snapshot()
            latest.getValue("pageError").jsonPrimitive.boolean ||
                latest.getValue("errors").jsonPrimitive.int > startErrors ||
                latest.getValue("count").jsonPrimitive.int > startCount ||
                latest.getValue("pendingImages").jsonPrimitive.int > 0 ||
                latest.getValue("generating").jsonPrimitive.boolean
        }
        var previousFingerprint = ""
        var changedAt = SystemClock.elapsedRealtime()
        var stableFor = 0L
        var stableChecks = 0
        // A positive job timeout takes precedence over the provider's reply timeout.
        val timeoutMs = options?.timeoutMs?.takeIf { it > 0 }
            ?: provider.timeout("responseMs", 1_800_000)
        waitFor("completed reply", timeoutMs) {
            latest = snapshot()
            val fingerprint = latest.getValue("fingerprint").jsonPrimitive.content
            // Checks only accumulate once the reply has a positive id and an unchanged
            // fingerprint. Any change resets the count to 1, so with three required samples the
            // fingerprint must repeat on two further polls.
            if (latest.getValue("id").jsonPrimitive.long > 0 && fingerprint == previousFingerprint) {
                stableChecks += 1
            } else {
                previousFingerprint = fingerprint
                changedAt = SystemClock.elapsedRealtime()
                stableChecks = 1
            }
            stableFor = SystemClock.elapsedRealtime() - changedAt
            val completionStablePollCount = provider.int("responseStableSamples", 3)
            // This accepts a new, non-empty, stable reply even when the generating or done
            // indicators still disagree.
            val immediateFallbackStable = latest.getValue("count").jsonPrimitive.int > startCount &&
                latest.getValue("text").jsonPrimitive.content.isNotEmpty() &&
                stableChecks >= completionStablePollCount
            val fingerprintChanged =
                latest.getValue("id").jsonPrimitive.long > 0 ||
                    latest.getValue("content").jsonPrimitive.content.isNotEmpty()
            val done = !latest.getValue("generating").jsonPrimitive.boolean &&
                latest.getValue("done").jsonPrimitive.boolean &&
                latest.getValue("count").jsonPrimitive.int > startCount &&
                fingerprintChanged &&
                stableChecks >= completionStablePollCount &&
                stableFor > 0
            done ||
                latest.getValue("pageError").jsonPrimitive.boolean ||
                latest.getValue("errors").jsonPrimitive.int > startErrors ||
                immediateFallbackStable
        }
        // This may be an error snapshot; checkResponse decides whether it fails.
        return latest
    }

    fun checkResponse(
        response: JsonObject,
        errors: Int,
    ) {
        if (response.getValue("pageError").jsonPrimitive.boolean) {
            error("Provider page error; inspect the browser. No automatic re-send.")
        }
        if (response.getValue("errors").jsonPrimitive.int > errors) {
            error("Provider reported a response error")
        }
    }

    suspend fun recoverPage() {
        pageRecoveries += 1
        // The counter never resets, so the sixth recovery for this runner throws before reloading.
        if (pageRecoveries > 5) error("Provider conversation error persisted")
        log("Conversation load error; wait and recover ($pageRecoveries/5), without re-sending")
        delay(2_000)
        val retry = provider.selector("pageErrorRetry")
        if (retry.isNotBlank()) {
            // A retry button that is not visible is skipped, but the attempt still counts.
            eval("const b=k.one(${q(retry)},{visible:true});if(b)k.domClick(b);return true;")
        } else {
            tab.view.reload()
        }
        delay(2_000)
    }
}
