/*
 * Evaluates a JavaScript function body in a tab after host.kit, within 15 seconds. It returns the
 * body's value as JSON, or throws with the page's error message.
 */
package com.weldanex.promptline.browser

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class EvalWithTimeout(
    private val tab: BrowserTab,
    private val host: BrowserHost,
    private val body: String,
) {
    suspend fun run(): JsonElement {
        // A tab whose renderer has failed is refused before any script runs.
        check(!tab.failed) { "WebView renderer stopped" }
        return withTimeout(15_000) {
            // The body runs inside try. Its result or error is wrapped in an object and
            // stringified, so the callback receives a JSON string literal.
            val wrapped = host.kit +
                "; JSON.stringify((() => { try { const k = window.__kdp; return {value: (() => {" +
                body +
                "})()}; } catch(e) { return {error: String(e.message || e)}; } })())"
            val text = suspendCancellableCoroutine<String> { continuation ->
                tab.view.evaluateJavascript(wrapped) { result ->
                    if (continuation.isActive) continuation.resume(result ?: "null")
                }
            }
            val decoded = host.json.parseToJsonElement(text)
            // A result that is not a JSON string is reported as a navigation during evaluation.
            check(decoded is JsonPrimitive && decoded.isString) {
                "Page navigated while evaluating JavaScript"
            }
            val result = host.json.parseToJsonElement(decoded.content).jsonObject
            // An error message from the page becomes an exception here. An undefined value is left
            // out by JSON.stringify, so it comes back as JsonNull.
            result["error"]?.let { error(it.jsonPrimitive.content) }
            result["value"] ?: JsonNull
        }
    }
}
