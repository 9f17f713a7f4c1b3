/*
 * Takes a page snapshot to tell whether a response has begun, recovering the page when the
 * snapshot reports an error and otherwise passing it to checkResponse first.
 */
package com.weldanex.promptline.automation

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

// True once the page is generating or shows more responses than before.
internal suspend fun Runner.responseStarted(
  state: ResponseWaitState,
  errors: Int,
  baselineCount: Int
): Boolean {
  // The snapshot is kept in state, so it stays available after this call.
  state.response = snapshot()
  if (state.response.getValue("pageError")
      .jsonPrimitive
      .boolean
  ) {
    recoverPage()
    // After a recovery this round reports false without reading count or generating.
    return false
  }

  checkResponse(
    state.response,
    errors
  )

  // Example: with baselineCount 2 and count 3 this is true even when not generating.
  return (
    state.response.getValue("generating")
      .jsonPrimitive
      .boolean ||
      state.response.getValue("count")
        .jsonPrimitive
        .int > baselineCount
  )
}
