package com.weldanex.promptline.automation

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

// True once the page is generating or shows more responses than before.
internal suspend fun Runner.waitResponse(
  page: Ref.ObjectRef<JsonObject>,
  errors: Int,
  baselineCount: Int
): Boolean {
  page.element = snapshot()
  // After a page error, recover and report false so the caller keeps polling.
  if (page.element.getValue("pageError")
      .jsonPrimitive
      .boolean
  ) {
    recoverPage()
    return false
  }

  checkResponse(
    page.element,
    errors
  )

  // The count must strictly exceed the baseline: baseline 2 needs count 3.
  return (
    page.element.getValue("generating")
      .jsonPrimitive
      .boolean ||
      page.element.getValue("count")
        .jsonPrimitive
        .int > baselineCount
  )
}
