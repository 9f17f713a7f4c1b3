package com.weldanex.promptline.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

// Draws one editable setting for a key path and picks the control that suits its value.
@Composable
private fun SettingField(
    path: List<String>,
    value: JsonElement,
    search: String,
    enabled: Boolean,
    onSet: (List<String>, JsonElement) -> Unit,
    jobTabLimit: Int,
    spec: JsonObject?,
) {
    val key = path.last()
    val label = uiText(settingLabel(key, path))
    val help = uiText(settingHelp(path))
    // A blank search shows every field. Otherwise the label, help and dotted path are matched
    // case-insensitively, and a miss renders nothing for this setting.
    if (search.isNotBlank() && !"$label $help ${path.joinToString(".")}".contains(search, true)) return
    val primitive = value as? JsonPrimitive
    // For a provider's maxTabs, 0 means "use the general job limit". The switch writes 0 when on
    // and jobTabLimit when off, so turning it off starts from the shared limit.
    if (key == "maxTabs" && path.firstOrNull() == "providers") {
        val inherited = primitive?.intOrNull == 0
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(uiText("Use general job limit"))
                Text(
                    uiText("Up to %1\$d jobs, shared with other providers.", jobTabLimit),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = inherited,
                onCheckedChange = { onSet(path, JsonPrimitive(if (it) 0 else jobTabLimit)) },
                enabled = enabled,
            )
        }
        // While the general limit is inherited, no number field is drawn. This keeps anyone from
        // typing a value that the 0 would override.
        if (inherited) return
    }

    val choices = when {
        key == "language" -> listOf("system" to uiText("Device language"), "en" to "English", "ar" to "العربية")
        key == "chatMode" -> listOf("new" to uiText("New chat for each job"), "same" to uiText("Reuse one chat"))
        // Profiles are listed as strings so they match primitive.content, but they are written
        // back as Int. The value 0 is shown as "Account 1".
        key == "profile" -> (0..9).map {
            it.toString() to uiText("Account %1\$d", it + 1)
        }
        key == "method" && path.contains("images") -> listOf(
            "fileInput" to uiText("File picker"),
            "paste" to uiText("Paste"),
            "drop" to uiText("Drop"),
            "plusMenu" to uiText("Upload menu"),
        )
        key == "method" && path.contains("typing") -> listOf("paste", "execCommand", "insertText").map { it to uiText(it) }
        key == "method" && path.contains("click") -> listOf("dom" to uiText("Page click"), "mouse" to uiText("Touch click"))
        key == "mode" && path.contains("thinking") -> listOf("menu" to uiText("Menu"), "slider" to uiText("Slider"))
        key == "default" && spec != null -> {
            // The provider id is the path element just above "default". The "model" entry lists
            // its values under "options", and every other entry lists them under "levels".
            val providerId = path[path.size - 2]
            val providerSpec = spec[providerId] as? JsonObject
            // A missing spec entry, or a non-array, gives an empty list. Only "Site default" is
            // then offered, and it writes an empty string.
            val options = (providerSpec?.get(if (providerId == "model") "options" else "levels") as? JsonArray).orEmpty()
            listOf("" to uiText("Site default")) + options.mapNotNull { option -> (option as? JsonPrimitive)?.contentOrNull?.let { it to it } }
        }
        else -> emptyList()
    }
    if (choices.isNotEmpty()) {
        val open = remember { mutableStateOf(false) }
        Column {
            Text(label, style = MaterialTheme.typography.labelLarge)
            val current = primitive?.content
            OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                // A stored value outside the choices is shown raw. A non-primitive value shows an
                // empty button.
                Text(choices.firstOrNull { it.first == current }?.second ?: current.orEmpty())
            }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                choices.forEach { (item, title) ->
                    DropdownMenuItem(
                        text = { Text(title) },
                        onClick = {
                            onSet(
                                path,
                                if (key == "profile") JsonPrimitive(item.toInt()) else JsonPrimitive(item),
                            )
                            open.value = false
                        },
                    )
                }
            }
            Text(
                help,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else if (value is JsonArray && value.all { it is JsonPrimitive && it.isString }) {
        // The draft is keyed by the dotted path, so unsent text does not carry over to another
        // list.
        val draft = remember(path.joinToString(".")) { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips are removed by index, not by value, so with duplicate entries only the
                // tapped one goes.
                value.forEachIndexed { index, item ->
                    InputChip(
                        selected = false,
                        onClick = {},
                        label = { Text(item.jsonPrimitive.content) },
                        enabled = enabled,
                        trailingIcon = {
                            TextButton(
                                onClick = {
                                    val updated =
                                        value.filterIndexed { i, _ -> i != index }
                                    onSet(
                                        path,
                                        JsonArray(updated),
                                    )
                                },
                                enabled = enabled,
                            ) { Text("×") }
                        },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    label = { Text("Add item") },
                    singleLine = true,
                )
                // The added item is trimmed, and the button stays disabled while the draft is
                // blank.
                TextButton(
                    onClick = {
                        val next = value + JsonPrimitive(draft.value.trim())
                        onSet(path, JsonArray(next))
                        draft.value = ""
                    },
                    enabled = enabled &&
                        draft.value.isNotBlank(),
                ) { Text("Add") }
            }
            Text(help, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else if (primitive?.booleanOrNull != null && !primitive.isString) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(label)
                Text(
                    help,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = primitive.boolean, onCheckedChange = { onSet(path, JsonPrimitive(it)) }, enabled = enabled)
        }
    } else {
        val arrayValue = value is JsonArray
        // Keys ending in "Ms" are stored in milliseconds but edited in seconds. For example, 1500
        // shows as "1.5" and 2000 as "2".
        val isSeconds = key.endsWith("Ms")
        // The listed keys get a number field even when the stored value is a string or missing.
        val numberField = isSeconds ||
            key in listOf("maxTabs", "maxRetries", "port", "tabMinWidth", "minSize") ||
            primitive != null && !primitive.isString && primitive.longOrNull != null
        val initialText = when {
            isSeconds && primitive?.longOrNull != null ->
                (primitive.long / 1000.0).toString().removeSuffix(".0")

            primitive != null && primitive.isString -> primitive.content
            else -> value.toString()
        }
        // The text is re-seeded whenever the path or the stored value changes.
        val text = remember(path.joinToString("."), initialText) { mutableStateOf(initialText) }
        // Paths, hosts and user agents always read left to right, whatever the UI language.
        val forceLeft = path.any { it in listOf("selectors", "sketch", "modes", "browserIdentity") } ||
            key in listOf("newChatUrl", "host", "userAgent", "googleLoginUserAgent") || arrayValue
        OutlinedTextField(
            value = text.value,
            onValueChange = { raw ->
                text.value = raw
                val parsed = raw.trim()
                when {
                    // Seconds input is rounded to whole milliseconds, so "1.5" becomes 1500 and
                    // "0.0004" becomes 0. Text that does not parse is kept on screen but not
                    // saved.
                    isSeconds -> parsed.toDoubleOrNull()?.let { onSet(path, JsonPrimitive((it * 1000).roundToLong())) }
                    // Only whole numbers are saved here. "3.5" is ignored, even though the
                    // keyboard allows a decimal point.
                    numberField -> parsed.toLongOrNull()?.let { onSet(path, JsonPrimitive(it)) }
                    // String values are saved untrimmed, exactly as typed. Other fields parse
                    // trimmed text as JSON and save only when it parses.
                    primitive?.isString == true -> onSet(path, JsonPrimitive(raw))
                    else -> runCatching { Json.parseToJsonElement(parsed) }.getOrNull()?.let { onSet(path, it) }
                }
            }
            ,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle =
                MaterialTheme.typography.bodyLarge.copy(
                    textDirection =
                        if (numberField ||
                            forceLeft
                        ) {
                            // Numbers and forced-left values stay left to right even in Arabic.
                            TextDirection.Ltr
                        } else {
                            // Other text takes its direction from its first strong character.
                            TextDirection.Content
                        },
                ),
            label = {
                Text(if (isSeconds) uiText("%1\$s (seconds)", label) else label)
            },
            supportingText = { Text(help) },
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        when {
                            // The decimal keyboard is needed so seconds can be entered with a
                            // fraction.
                            numberField -> KeyboardType.Decimal
                            key == "newChatUrl" -> KeyboardType.Uri
                            else -> KeyboardType.Text
                        },
                ),
            minLines = if (arrayValue) 2 else 1,
        )
    }
}
