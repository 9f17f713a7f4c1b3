/*
 * Looks up a menu item through menuItem, stores the result in the caller's ref, and reports
 * whether its "found" flag is true.
 */
package com.weldanex.promptline.automation

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

private suspend fun Runner.pickMenuFound(
  item: Ref.ObjectRef<JsonObject>,
  items: String,
  label: String,
  what: String
): Boolean {
  item.element = menuItem(
    items,
    label,
    what
  )
  // A missing "found" key counts as not found.
  return item.element["found"]
    ?.jsonPrimitive
    ?.boolean == true
}
