/*
 * Suspends until the test returns true, rechecking every 500 ms with no timeout.
 */
package com.weldanex.promptline.automation

import kotlinx.coroutines.delay

private suspend fun waitFor(test: suspend () -> Boolean) {
  while (!test()) delay(500)
}
