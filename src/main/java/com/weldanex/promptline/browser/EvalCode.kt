/*
 * Runs script in a tab's WebView after the host.kit prelude and suspends until the callback fires.
 * It then parses the result as JSON, and a null result becomes the literal null.
 */
package com.weldanex.promptline.browser

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement

internal class EvalCode(
    private val host: BrowserHost,
    private val tab: BrowserTab,
    private val code: String,
) {
    suspend fun run(): JsonElement {
        val text = suspendCancellableCoroutine<String> { continuation ->
            tab.view.evaluateJavascript("${host.kit};\n$code") { result ->
                if (continuation.isActive) continuation.resume(result ?: "null")
            }
        }
        return host.json.parseToJsonElement(text)
    }
}
