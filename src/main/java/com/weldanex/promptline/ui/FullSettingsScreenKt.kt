package com.weldanex.promptline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldanex.promptline.data.Settings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

// Switch for a numeric setting: turning it off stores 0, turning it on stores the given value.
private fun setToggledNumber(
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    value: Int,
    off: Boolean,
) {
    // Off always stores 0, whatever value is passed.
    onChange(path, JsonPrimitive(if (off) 0 else value))
}

// Picks a dropdown option; the Google account profile is stored as a number.
private fun selectDropdownOption(
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    key: String,
    option: String,
    expanded: MutableState<Boolean>,
) {
    // Profile options must be integer strings, since toInt throws NumberFormatException otherwise.
    onChange(path, if (key == "profile") JsonPrimitive(option.toInt()) else JsonPrimitive(option))
    // The dropdown closes only after the value is written.
    writeBoolState(expanded, false)
}

private fun removeArrayItem(
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    value: JsonElement,
    index: Int,
) {
    // Removal is by position; an index outside the array leaves it unchanged. A value that is not
    // a JsonArray throws ClassCastException.
    val remaining = (value as JsonArray).filterIndexed { itemIndex, _ -> itemIndex != index }
    onChange(path, JsonArray(remaining))
}

// Appends the typed item unless the list already holds it, then clears the input.
private fun addArrayItem(
    value: JsonElement,
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    itemState: MutableState<String>,
) {
    val item = readItemState(itemState).trim()
    val items = value as JsonArray
    // Duplicates are exact, case-sensitive matches on the trimmed text. jsonPrimitive throws if an
    // element is an object or an array.
    if (items.none { it.jsonPrimitive.content == item }) {
        onChange(path, JsonArray(items + JsonPrimitive(item)))
    }
    // The input is cleared even when a duplicate was skipped.
    writeItemState(itemState, "")
}

// Stores edited text as the setting's JSON value. Localized digits and the Arabic decimal
// separator are normalized first; millisecond settings are entered in seconds.
private fun updateFieldText(
    inSeconds: Boolean,
    isInteger: Boolean,
    current: JsonPrimitive?,
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    valueState: MutableState<String>,
    next: String,
) {
    // The field always shows exactly what was typed, even when the stored value falls back to a
    // string.
    writeValueState(valueState, next)
    val normalized = next.map { char ->
        when {
            // Character.digit accepts any Unicode decimal digit, so Arabic-Indic "٣" becomes ASCII
            // '3' before parsing.
            Character.digit(char, 10) >= 0 -> '0' + Character.digit(char, 10)
            char == '\u066b' -> '.'
            else -> char
        }
    }.joinToString("")
    // Branch order matters: the seconds conversion wins over the integer one, and only settings
    // already holding a string keep text verbatim. Anything else is parsed as JSON, falling back
    // to a string.
    val element: JsonElement = when {
        // Seconds become whole milliseconds, truncated: "1.5" stores 1500 and "2.0009" stores
        // 2000. Negative, NaN, infinite or unparseable input is stored as the raw typed text.
        inSeconds -> normalized.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { JsonPrimitive((it * 1000).toLong()) }
            ?: JsonPrimitive(next)
        // The parse uses the normalized text, so "٣٠" stores 30. A failed parse stores the
        // original, unnormalized text.
        isInteger -> normalized.toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(next)
        // This keeps a string setting a string even when the text looks like a number or a
        // boolean, e.g. "123".
        current != null && current.isString -> JsonPrimitive(next)
        else -> runCatching { Json.parseToJsonElement(next) }.getOrElse { JsonPrimitive(next) }
    }
    onChange(path, element)
}

@Composable
private fun settingsMatch(json: JsonObject, path: List<String>, query: String): Boolean {
    // A key matches when its label, help text or dotted path contains the query, ignoring case, or
    // when any nested object below it matches. An empty object never matches; an empty query
    // matches any non-empty object.
    return json.any { (key, value) ->
        val childPath = path + key
        // The dotted path, e.g. "timeouts.responseMs", lets a search find a setting by its key
        // path.
        val labels = "${uiText(settingLabel(key, childPath))} ${uiText(settingHelp(childPath))} ${childPath.joinToString(".")}"
        labels.contains(query, ignoreCase = true) || (value is JsonObject && settingsMatch(value, childPath, query))
    }
}

// Labels for known settings keys; other keys are split at camelCase boundaries and
// capitalized.
private fun settingLabel(key: String, path: List<String> = emptyList()) = when (key) {
    "host" -> "Listen address"
    "port" -> "Port"
    "maxTabs" -> "Jobs at a time"
    "closeTabAfterJob" -> "Close tab after job"
    "sleepBetweenJobsMs" -> "Pause between jobs"
    "language" -> "Language"
    "timeouts" -> "Timeouts"
    "throttleMs" -> "Send interval"
    "maxRetries" -> "Retries"
    "retryDelayMs" -> "Retry delay"
    "responseStartMs" -> "Reply start timeout"
    "responseMs" -> "Reply timeout"
    "stableMs" -> "Reply settle time"
    "stallMs" -> "Stalled reply timeout"
    "readyMs" -> "Page ready timeout"
    "uploadMs" -> "Upload timeout"
    "profile" -> "Google account"
    "name" -> "Display name"
    "newChatUrl" -> "Start page"
    "tabMinWidth" -> "Minimum tab width"
    "selectors" -> "Page selectors"
    "method" -> when {
        // "images" is checked first, so a path containing both "images" and "typing" gets the
        // upload label.
        path.contains("images") -> "Upload method"
        path.contains("typing") -> "Text entry method"
        else -> "Click method"
    }
    "userAgent" -> "Browser user agent"
    "modes" -> "Composer modes"
    "model" -> "Model"
    "mode" -> "Thinking control"
    "thinking" -> "Thinking"
    "sketch" -> "Sketch"
    "chatMode" -> "Chats"
    "options" -> "Available models"
    "levels" -> "Thinking levels"
    "default" -> if (path.contains("thinking")) "Default thinking" else "Default model"
    "browserIdentity" -> "Browser identity"
    "googleLoginUserAgent" -> "Google sign-in user agent"
    "itemSelector" -> "Menu item selector"
    "buttonSelector" -> "Button selector"
    "sliderSelector" -> "Slider selector"
    "statusSelector" -> "Status selector"
    "plusMenuItemText" -> "Upload menu label"
    "tools" -> "Available tools"
    "minSize" -> "Minimum image size"
    "selector" -> "Image selector"
    "responseImages" -> "Generated images"
    "typing" -> "Text entry"
    "click" -> "Clicking"
    else -> key.replace(Regex("([a-z])([A-Z])"), "$1 $2")
        .replaceFirstChar { it.uppercase() }
}

private fun settingHelp(path: List<String>): String {
    // The path must be non-empty; last() throws on an empty list, as first() does for maxTabs.
    val key = path.last()
    return when (key) {
        "port" -> "Local API port (1–65535). Update your CLI and USB forwarding if you change it."
        "host" -> "127.0.0.1 accepts local and USB-forwarded requests. 0.0.0.0 also allows requests from your network."
        "language" -> "Save to apply. Device language uses Arabic when available, otherwise English."
        "maxTabs" -> if (path.first() == "queue") "Maximum simultaneous jobs across all providers (1–20). Manual tabs do not count." else "Limit for this provider (1–20). The general limit still applies."
        "closeTabAfterJob" -> "Close completed job tabs unless Keep tab is enabled. Manual tabs stay open."
        "sleepBetweenJobsMs" -> "Wait after a job finishes before starting another. 0 means no wait."
        "throttleMs" -> "Minimum time between sends to the same provider. 0 means no delay."
        "newChatUrl" -> "HTTPS page opened for new chats. Existing tabs are unchanged."
        "profile" -> "Choose the signed-in Google account for new jobs. Account 1 is /u/0; Account 2 is /u/1. Existing tabs are unchanged."
        "tabMinWidth" -> "Minimum card width in pixels. Smaller cards fit more tabs in the grid."
        "name" -> "Name shown on provider buttons and tabs."
        "userAgent" -> "Leave empty for automatic browser identity. Changes apply to new pages."
        "googleLoginUserAgent" -> "Browser identity used only on Google sign-in pages. Leave empty to disable the sign-in override."
        "maxRetries" -> "Automatic retries before Send is attempted (0–10). 0 disables retries."
        "retryDelayMs" -> "Wait before retrying a preparation failure. Sent prompts are never retried automatically."
        "responseStartMs" -> "How long to wait for a reply to begin after Send (1–3600 seconds)."
        "responseMs" -> "Maximum reply collection time (1–3600 seconds). Jobs can override this."
        "stableMs" -> "How long a finished reply must stay unchanged before collection (1–3600 seconds)."
        "stallMs" -> "Wait before reloading a stalled reply. Reloading does not resend the prompt (1–3600 seconds)."
        "readyMs" -> "How long to wait for a signed-in composer (1–3600 seconds)."
        "uploadMs" -> "How long attachments may take to upload before sending (1–3600 seconds)."
        "minSize" -> "Ignore images smaller than this size in pixels when collecting results."
        "default" -> if (path.contains("thinking")) "Thinking level for jobs that do not specify one. Site default leaves the page unchanged." else "Model for jobs that do not specify one. Site default leaves the page unchanged."
        "options" -> "Model names offered in the default model picker."
        "levels" -> "Thinking levels from lowest to highest, exactly as shown on the provider page."
        "mode" -> "Match the provider's thinking control: menu or slider."
        "plusMenuItemText" -> "Exact upload item text shown by the provider. Keep it in the provider page's language."
        "method" -> when {
            // The help texts for "method" are chosen in the same images-then-typing order as its
            // labels.
            path.contains("images") -> "How reference images enter the chat. File picker also supports documents; keep a working method for this provider."
            path.contains("typing") -> "How prompts are inserted without opening the on-screen keyboard."
            else -> "How the app activates page buttons. Touch click uses native device input."
        }
        "chatMode" -> "Start a fresh chat or continue one chat. A job's session or conversation URL takes priority."
        "tools" -> "Tool names jobs may request, exactly as shown on the provider page."
        else -> when {
            // This check runs before the sketch and modes checks, so a path that also contains one
            // of these four names gets the selector help.
            path.any { it in listOf("selectors", "responseImages", "model", "thinking") } -> "Page automation selector. Change only when the provider's page controls change."
            path.contains("sketch") -> "Page control used to create and attach sketches. Keep exact labels and selectors."
            path.contains("modes") -> "Page control or exact label for the provider's composer modes."
            else -> "Advanced setting. Preserved when importing or exporting settings."
        }
    }
}

private fun readSettings(state: State<Settings>): Settings = state.value

private fun readQuery(state: State<String>): String = state.value

private fun writeQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readItemState(state: MutableState<String>): String = state.value

private fun writeItemState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readValueState(state: MutableState<String>): String = state.value

private fun writeValueState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSelection(state: MutableState<String>, value: String) {
    state.value = value
}
