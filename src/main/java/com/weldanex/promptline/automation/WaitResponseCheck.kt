/*
 * Polls the page once per call and decides whether the assistant's reply has finished and stayed
 * unchanged long enough. waitResponseCheck takes a snapshot, recovers from page errors, checks the
 * reply, and for the "chatgpt" provider opens collapsed code previews before handing off to
 * finishWait. ResponseWaitState carries the signature, timestamps and reload count between calls,
 * so each poll must receive the same instance. finishWait may reload a stalled conversation twice
 * at most, then reports completion once the reply has settled and held steady for stableMs.
 */
package com.weldanex.promptline.automation

import android.os.SystemClock
import com.weldanex.promptline.queue.QueuePolicy
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Mutable observation state for one response-wait cycle. */
internal class ResponseWaitState(
    var response: JsonObject = JsonObject(emptyMap()),
    var signature: String = "",
    var idleSince: Long = 0L,
    var stableAt: Long = 0L,
    var reloads: Int = 0,
)

// Observe one poll of the response state, opening any code previews, and report
// whether the reply is stable.
internal suspend fun Runner.waitResponseCheck(state: ResponseWaitState, errors: Int, baseline: Int): Boolean {
    state.response = snapshot()
    if (state.response.getValue("pageError").jsonPrimitive.boolean) {
        // Clearing the signature and idle start makes the next poll restart both the stability
        // timer and the stall timer.
        recoverPage(); state.signature = ""; state.idleSince = 0L; return false
    }
    checkResponse(state.response, errors)
    val now = SystemClock.elapsedRealtime()
    /**
     * A count above baseline means a reply has appeared beyond those present before sending.
     */
    if (provider.key == "chatgpt" && !state.response.getValue("generating").jsonPrimitive.boolean &&
        state.response.getValue("count").jsonPrimitive.int > baseline) {
        val selector = q(provider.selector("response") + ", [data-turn=assistant]")
        // Returns the number of unpressed code buttons clicked, marking each enclosing pre first.
        val opened = eval("const el=k.last($selector);if(!el)return 0;const buttons=k.all('pre button[aria-label=Code][aria-pressed=false]',{root:el,visible:true});for(const button of buttons){button.closest('pre').setAttribute('data-promptline-code-preview','true');k.domClick(button);}return buttons.length;").jsonPrimitive.int
        // The 350 ms pause gives the previews time to render before the snapshot is retaken.
        if (opened > 0) { log("Opening response code preview to collect its source"); delay(350); state.response = snapshot() }
        else return finishWait(state, now, baseline)
    }
    return finishWait(state, now, baseline)
}

// Track generation-progress stalls and report whether the reply is complete.
private suspend fun Runner.finishWait(state: ResponseWaitState, now: Long, baseline: Int): Boolean {
    // A stall is a new reply that has stopped generating but is not marked done.
    val startedButStalled = !state.response.getValue("generating").jsonPrimitive.boolean &&
        state.response.getValue("count").jsonPrimitive.int > baseline &&
        !state.response.getValue("done").jsonPrimitive.boolean
    if (!startedButStalled) {
        state.idleSince = 0L
    } else if (state.idleSince == 0L) {
        state.idleSince = now
    } else if (now - state.idleSince >= provider.timeout("stallMs", 120000L) && state.reloads < 2) {
        val current = QueuePolicy.stripUrl(tab.view.url.orEmpty())
        val expected = QueuePolicy.stripUrl(provider.url(options?.profile ?: provider.profile))
        // The reload happens only when the tab's stripped URL differs from the provider's start
        // URL.
        if (current != expected) {
            state.reloads += 1; log("Reply stalled; reload conversation (${state.reloads}/2), without re-sending")
            tab.view.reload(); delay(2000); state.signature = ""; state.idleSince = 0L; return false
        }
    }

    // Any change in text, images or count resets stableAt, which restarts the stableMs wait.
    val signature = "${state.response["text"]}|${state.response["images"]}|${state.response["count"]}"
    if (signature != state.signature) { state.signature = signature; state.stableAt = SystemClock.elapsedRealtime() }
    val settled = !state.response.getValue("generating").jsonPrimitive.boolean &&
            state.response.getValue("done").jsonPrimitive.boolean &&
            state.response.getValue("pendingImages").jsonPrimitive.int == 0 &&
            state.response.getValue("count").jsonPrimitive.int > baseline &&
            (state.response.getValue("text").jsonPrimitive.content.isNotBlank() ||
                    state.response.getValue("images").jsonArray.isNotEmpty())
    // With the default 3000 ms, a signature that last changed at 5000 ms first counts as complete
    // on a settled poll at or after 8000 ms.
    return settled && SystemClock.elapsedRealtime() - state.stableAt >=
            provider.timeout("stableMs", 3000L)
}
