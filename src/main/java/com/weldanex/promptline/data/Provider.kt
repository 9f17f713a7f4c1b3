/*
 * Builds one provider's settings by passing built-in defaults and the supplied JSON object to
 * SettingsEditor.merge, then reads each property from the result with a fallback where a key may
 * be missing. The merged object is kept as raw, so url and timeout read it on every call. Selector
 * lookups go through selectors, which for the gemini key adds fixed send and stop button
 * selectors.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class Provider(val key: String, supplied: JsonObject) {
    val raw = SettingsEditor.merge(defaults, supplied)
    val name = raw.string("name", key)
    /**
     * getValue throws if the merged object has no selectors key; the defaults do include one.
     */
    private val configuredSelectors = raw.getValue("selectors").jsonObject
    val selectors = selectors(configuredSelectors)
    val imageSelector = raw["responseImages"]?.jsonObject?.string("selector", "img") ?: "img"
    /**
     * Is 200 when responseImages or its minSize is absent; a minSize that is not an integer makes
     * int throw.
     */
    val minImageSize = raw["responseImages"]?.jsonObject?.get("minSize")?.jsonPrimitive?.int ?: 200
    val uploadLabel = raw["images"]?.jsonObject?.string("plusMenuItemText") ?: ""
    val userAgents = UserAgents(
        raw.string("userAgent"),
        raw.string("googleLoginUserAgent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:143.0) Gecko/20100101 Firefox/143.0"),
    )
    /**
     * Is 0 when the key is absent, and likewise for maxTabs below.
     */
    val profile = raw["profile"]?.jsonPrimitive?.int ?: 0
    val maxTabs = raw["maxTabs"]?.jsonPrimitive?.int ?: 0

    fun url(account: Int = 0) = Settings.withProfile(raw.string("newChatUrl"), account)
    fun selector(name: String) = selectors.string(name)
    /**
     * Gives fallback when timeouts or the named entry is missing, so timeout("reply", 5000) with
     * no timeouts object returns 5000.
     */
    fun timeout(name: String, fallback: Long) = raw["timeouts"]?.jsonObject?.get(name)?.jsonPrimitive?.long ?: fallback

    // Gemini gets built-in send/stop button selectors ahead of any configured ones.
    private fun selectors(configured: JsonObject): JsonObject {
        if (key != "gemini") return configured
        // Blank entries are dropped, so an unset configured submit leaves only the two built-in
        // selectors.
        val submit = listOf("[data-test-id=\"send-button-container\"] button:has(mat-icon[data-mat-icon-name=\"arrow_upward\"])", "gem-icon-button.send-button button:has(mat-icon[fonticon=\"arrow_upward\"])", configured.string("submit")).filter { it.isNotBlank() }
        val stop = listOf("[data-test-id=\"send-button-container\"] button:has(mat-icon[data-mat-icon-name^=\"stop\"])", "gem-icon-button.send-button button:has(mat-icon[fonticon^=\"stop\"])", configured.string("stop")).filter { it.isNotBlank() }
        // Each list is joined with ", " into one selector group that matches any of its parts.
        // Because map plus lets later pairs win, the new submit and stop values replace the
        // configured ones and all other keys are kept.
        return JsonObject(configured + mapOf("submit" to JsonPrimitive(submit.joinToString(", ")), "stop" to JsonPrimitive(stop.joinToString(", "))))
    }

    companion object {
        private val defaults = Json.parseToJsonElement("""{
          "selectors":{"plusMenuItem":"[role=menuitem], [role=option]","fileInput":"input[type=file]"},
          "model":{"buttonSelector":"","itemSelector":"[role=menuitemradio], [role=menuitem], [role=option]","default":"","options":[]},
          "thinking":{"mode":"menu","buttonSelector":"","itemSelector":"[role=menuitemradio], [role=menuitem], [role=option]","levels":[],"default":""},
          "images":{"method":"fileInput","plusMenuItemText":""},"typing":{"method":"paste"},
          "responseImages":{"selector":"img","minSize":200},"tools":[]
        }""").jsonObject
    }
}
