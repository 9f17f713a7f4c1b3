/*
 * Wraps a parsed settings JSON object and checks it when it is built, so construction throws
 * IllegalArgumentException or IllegalStateException on the first rule broken. Any Settings that
 * exists has therefore passed every check. The providers and queue properties are read first. The
 * init block then checks the shape of each top-level section, the port, tab width, language and
 * shortcuts, and every field of every provider. The companion parses text into Settings and
 * rewrites Google URLs to a numbered account path, and string() reads string fields with a
 * fallback throughout.
 */
package com.weldanex.promptline.data

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class Settings(val raw: JsonObject) {
    /**
     * A missing providers key fails here, before init runs, and a value that is present but not an
     * object throws from jsonObject.
     */
    val providers: JsonObject = raw["providers"]?.jsonObject ?: error("Settings need providers")
    /**
     * A queue value that is not an object falls back to an empty object here, but the init check
     * below then rejects it.
     */
    val queue = QueueSettings(raw["queue"] as? JsonObject ?: JsonObject(emptyMap()))

    init {
        listOf("queue", "server", "ui").forEach { require(raw[it] == null || raw[it] is JsonObject) { "$it must be an object" } }
        require(providers.isNotEmpty()) { "Settings need at least one provider" }
        (raw["server"] as? JsonObject)?.get("port")?.jsonPrimitive?.int?.let {
            require(it in 1..65535) { "Server port must be 1–65535" }
        }
        (raw["ui"] as? JsonObject)?.get("tabMinWidth")?.jsonPrimitive?.int?.let {
            require(it in 200..4000) { "Tab width must be 200–4000 pixels" }
        }
        (raw["ui"] as? JsonObject)?.get("language")?.let {
            require(it is JsonPrimitive && it.isString && it.content in listOf("system", "en", "ar")) { "UI language must be system, en or ar" }
        }
        (raw["ui"] as? JsonObject)?.let { ui ->
            listOf("prevTabKey", "nextTabKey").forEach { ui[it]?.jsonPrimitive?.content?.let(Shortcuts::parse) }
        }
        providers.forEach { (key, element) ->
            require(key.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid provider key" }
            val provider = element.jsonObject
            // Each of these may be absent, but if present it must be a JSON string, not a number
            // or object.
            listOf("name", "newChatUrl", "chatMode").forEach { require(provider[it] == null || (provider[it] is JsonPrimitive && provider[it]!!.jsonPrimitive.isString)) { "$key $it must be a string" } }
            listOf("selectors", "model", "thinking", "images", "responseImages", "typing", "click", "timeouts", "sketch", "modes").forEach { require(provider[it] == null || provider[it] is JsonObject) { "$key $it must be an object" } }
            require(provider["tools"] == null || (provider["tools"] is JsonArray && provider["tools"]!!.jsonArray.all { it is JsonPrimitive && it.isString })) { "$key tools must be an array of strings" }
            mapOf(
                "images" to listOf("fileInput", "plusMenu", "paste", "drop"),
                "typing" to listOf("paste", "execCommand", "insertText"),
                "click" to listOf("dom", "mouse"),
            ).forEach { (field, valid) ->
                provider[field]?.jsonObject?.get("method")?.let {
                    // For example images.method "paste" passes, while "upload" fails with "must be
                    // fileInput or plusMenu or paste or drop".
                    require(it.jsonPrimitive.isString && it.jsonPrimitive.content in valid) { "$key $field.method must be ${valid.joinToString(" or ")}" }
                }
            }
            listOf("userAgent", "googleLoginUserAgent").forEach {
                require(provider[it] == null || (provider[it] is JsonPrimitive && provider[it]!!.jsonPrimitive.isString)) { "$key $it must be a string" }
            }
            UserAgents(provider.string("userAgent"), provider.string("googleLoginUserAgent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:143.0) Gecko/20100101 Firefox/143.0"))
            val start = URI(provider.string("newChatUrl"))
            require(start.scheme == "https" && !start.host.isNullOrEmpty() && start.userInfo == null) { "$key start page must be an HTTPS URL" }
            // An absent profile or maxTabs counts as 0, which is inside the range.
            require((provider["profile"]?.jsonPrimitive?.int ?: 0) in 0..9) { "$key Google account must be 0–9" }
            require((provider["maxTabs"]?.jsonPrimitive?.int ?: 0) in 0..20) { "$key maxTabs must be 0–20" }
            require(provider.string("chatMode", "new") in listOf("new", "same")) { "$key chatMode must be new or same" }
            val selectors = provider["selectors"] as? JsonObject ?: error("$key needs selectors")
            selectors.forEach { require(it.value is JsonPrimitive && it.value.jsonPrimitive.isString) { "$key selectors.${it.key} must be a string" } }
            // Other selector keys are optional, but these three must be present and non-blank.
            listOf("input", "submit", "response").forEach { require(selectors.string(it).isNotBlank()) { "$key needs selectors.$it" } }
            (provider["timeouts"] as? JsonObject)?.forEach { require(it.value.jsonPrimitive.long in 1..3600000) { "$key ${it.key} must be 1–3600000 ms" } }
            listOf("model", "thinking").forEach { field ->
                provider[field]?.jsonObject?.let {
                    require(it["default"] == null || (it["default"] is JsonPrimitive && it["default"]!!.jsonPrimitive.isString)) { "$key $field.default must be a string" }
                    // model lists its choices under options, and thinking lists them under levels.
                    val listKey = if (field == "model") "options" else "levels"
                    require(it[listKey] == null || (it[listKey] is JsonArray && it[listKey]!!.jsonArray.all { item -> item is JsonPrimitive && item.isString })) { "$key $field options must be an array of strings" }
                }
            }
        }
    }

    /**
     * An unknown key throws NoSuchElementException from getValue.
     */
    fun provider(key: String): Provider = Provider(key, providers.getValue(key).jsonObject)
    /**
     * Serializes raw as given, pretty-printed, so unknown keys are kept.
     */
    fun text(): String = json.encodeToString(JsonObject.serializer(), raw)

    companion object {
        val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
        fun parse(text: String): Settings = Settings(json.parseToJsonElement(text).jsonObject)
        fun withProfile(url: String, profile: Int): String {
            require(profile in 0..9)
            val uri = URI(url)
            // Only google.com and its subdomains are rewritten, and other hosts and host-less URLs
            // come back unchanged.
            if (uri.host != "google.com" && !uri.host.orEmpty().endsWith(".google.com")) return url
            // Drop any existing "/u/<n>" account prefix before adding the requested one
            val path = uri.rawPath.replace(Regex("^/u/\\d+(?=/|$)"), "").ifEmpty { "/" }
            // The raw (still escaped) parts keep an escaped & or / from splitting the query or path.
            return uri.scheme?.let { "$it:" }.orEmpty() + "//${uri.rawAuthority}/u/$profile$path" +
                uri.rawQuery?.let { "?$it" }.orEmpty() + uri.rawFragment?.let { "#$it" }.orEmpty()
        }
    }
}

/**
 * A missing key or JSON null returns the fallback, and a non-primitive value throws.
 */
fun JsonObject.string(key: String, fallback: String = ""): String = this[key]?.jsonPrimitive?.contentOrNull ?: fallback
