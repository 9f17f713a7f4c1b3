/*
 * Runs code in a tab through EvalCode under a 15-second limit.
 */
package com.weldanex.promptline.browser

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement

suspend fun evalCodeWithTimeout(tab: BrowserTab, host: BrowserHost, code: String): JsonElement {
  // A tab marked failed throws IllegalStateException before evaluation starts.
  check(!tab.failed) { "WebView renderer stopped" }
  return withTimeout(15_000) { EvalCode(host, tab, code).run() }
}
