package com.weldanex.promptline.automation

import com.weldanex.promptline.data.Provider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

class Runner(private val provider: Provider) {
  // Uses the configured picker selector when it exists. Otherwise it marks a menu button whose
  // label matches one of the provider's thinking levels and returns a selector for that button.
  private suspend fun pickerButton(configured: String): String {
    // Only the chatgpt provider gets the fallback search; a configured selector that exists always
    // wins.
    if (provider.key != "chatgpt" || exists(configured)) return configured
    // Missing or non-array levels fall back to the configured selector.
    val levels = (provider.raw["thinking"] as? JsonObject)?.get("levels") as? JsonArray ?: return configured
    // Old markers are cleared first so the returned selector matches only this button; labels
    // match case-insensitively after trimming.
    val found = eval("""
      document.querySelectorAll('[data-promptline-picker]').forEach(e=>e.removeAttribute('data-promptline-picker'));const labels=$levels;const button=k.all('button[aria-haspopup=menu]',{visible:true}).find(e=>!k.disabled(e)&&labels.some(label=>String(label).toLowerCase()===k.label(e).trim().toLowerCase()));if(!button)return false;button.setAttribute('data-promptline-picker','true');return true;
    """.trimIndent()).jsonPrimitive.boolean
    return if (found) "button[data-promptline-picker]" else configured
  }

}
