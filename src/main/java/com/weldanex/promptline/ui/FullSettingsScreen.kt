/*
 * Shows the settings screen as an editor over a JSON draft string that the caller owns and
 * receives back through onDraft. The draft is parsed twice on each change: into a JsonObject that
 * the forms read from, and through Settings.parse, whose error message is shown below the content
 * and blocks saving. Form controls never change state directly. Each edit travels as a key path
 * plus a JsonElement through applyEdit, which rewrites the parsed object with
 * SettingsEditor.update, re-encodes it and passes the string to onDraft, so the screen recomposes
 * from the new draft. SettingsGroup and SettingsGroupCardContent recurse over nested objects and
 * filter them by the search text, and SettingField picks a dropdown, chip list, switch or text
 * field for each value.
 */
package com.weldanex.promptline.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.SettingsEditor
import com.weldanex.promptline.data.string
import com.weldanex.promptline.service.PromptlineService
import java.net.URI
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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/** Complete settings screen with forms and the complete JSON editor. */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullSettingsScreen(
    service: PromptlineService,
    draft: String,
    busy: Boolean,
    onDraft: (String) -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit
) {
    // The service's saved settings; their text() is the baseline that the draft is compared with
    // to decide whether there are unsaved changes.
    val settings by service.settings.collectAsStateWithLifecycle()
    val apiStatus by service.apiStatus.collectAsStateWithLifecycle()
    // Holds "General", "AI skill" or a provider id. rememberSaveable keeps the selection across
    // configuration changes.
    var section by rememberSaveable { mutableStateOf("General") }
    var search by rememberSaveable { mutableStateOf("") }
    var jsonMode by rememberSaveable { mutableStateOf(false) }
    // Null whenever the draft is not a JSON object. Forms need this object, so a null value forces
    // the JSON editor branch below. Keying on draft re-parses only when the text changes.
    val root = remember(draft) { runCatching { Json.parseToJsonElement(draft).jsonObject }.getOrNull() }
    // The message from a failed Settings.parse, or null when the draft parses. root can be
    // non-null while this is set: valid JSON that Settings rejects still gets the forms, with the
    // error shown under them.
    val error = remember(draft) { runCatching { Settings.parse(draft) }.exceptionOrNull()?.message }
    // A plain string comparison, so a draft that differs from the saved text only in whitespace or
    // key order still counts as unsaved.
    val dirty = draft != settings.text()
    val providers = root?.get("providers") as? JsonObject
    // Provider ids come from the draft when it has a providers object, so the chips follow unsaved
    // edits. When the draft has none, or does not parse, the saved settings supply them.
    val providerIds = providers?.keys ?: settings.providers.keys
    // Fall back to the general section when the selected provider disappears.
    LaunchedEffect(providerIds) {
        // Runs when the provider id set changes, for example after a provider is removed in the
        // JSON editor, so the body never renders a section that has no chip.
        if (section !in providerIds && section !in listOf("General", "AI skill")) section = "General"
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(uiText("Settings"), style = MaterialTheme.typography.headlineMedium)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chip order is General, then provider ids in draft order, then AI skill. With
                // providers {"a":…,"b":…} this gives General, a, b, AI skill.
                for (id in listOf("General") + providerIds + "AI skill") {
                    // Provider chips show the provider's "name" string, with the id passed as the
                    // fallback. Fixed sections pass their id through uiText.
                    val label =
                        if (id in providerIds) {
                            val provider = providers?.get(id) as? JsonObject
                            provider?.string("name", id) ?: id
                        } else {
                            uiText(
                                id
                            )
                        }
                    FilterChip(
                        section == id,
                        {
                            section = id
                        },
                        label = {
                            Text(label)
                        })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(search, {
                    search = it
                }, Modifier.weight(1f), label = { Text(uiText("Search")) }, singleLine = true)
                // Switches the body between the generated forms and the raw JSON editor. The label
                // names the mode that a tap switches to.
                TextButton(
                    { jsonMode = !jsonMode }) {
                    Text(uiText(if (jsonMode) "Form" else "JSON"))
                }
            }
        }
        // Changing the section or the mode discards the body's remembered state: the scroll
        // position, field text states, dropdown flags and group expansion. Each section therefore
        // starts fresh at the top.
        key(section, jsonMode) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Import is disabled while jobs run, because it would replace the draft. Export
                // stays available.
                OutlinedButton(
                    onImport,
                    enabled  = !busy
                ) {
                    Icon(Icons.Default.Upload, null)
                    Spacer(Modifier.width(8.dp))
                    Text(uiText("Import settings"))
                }
                OutlinedButton(onExport) {
                    Icon(Icons.Default.Download, null)
                    Spacer(Modifier.width(8.dp))
                    Text(uiText("Export settings"))
                }
            }
            if (busy) Text(
                uiText("Settings can be saved after the running jobs finish."),
                style = MaterialTheme.typography.bodySmall
            )
            // The instructions page is only shown in form mode. In JSON mode, the AI skill chip
            // falls through to the JSON editor.
            if (section == "AI skill" && !jsonMode) {
                Text(
                    uiText(
                        "Copy these instructions to the app agent that will send jobs to this device."
                    )
                )
                // The copied text embeds the current apiStatus, so it reflects the live API state
                // at recomposition time. trimMargin removes everything up to and including each
                // leading '|'.
                val text = """
                    |# Promptline on Android
                    |Local API: ${apiStatus}
                    |From a connected PC: adb forward tcp:7788 tcp:7777
                    |Set KDP_URL=http://127.0.0.1:7788 for the CLI.
                    |Use mobile/bin/promptline.js for PC attachments and downloading results to the PC.
                    |GET /api/providers lists providers. POST /api/jobs queues a job:
                    |{"provider":"chatgpt","prompt":"...","title":"..."}
                    |Attachments: images:[{"name":"reference.png","data":"BASE64"}].
                    |Optional: model, thinking, tool, session, chatUrl, profile, dryRun, closeTab, timeoutMs, callbackUrl, meta, sketch.
                    |GET /api/jobs/:id/wait?timeout=300000 waits for completion.
                    |GET /api/jobs/:id returns reply text, images, chat URL and logs.
                    |POST /api/jobs/:id/cancel stops local collection; the provider may keep working.
                    |Check the chat before retrying a job whose Send was attempted.
                    |Start Promptline once and sign in, then leave its service running.
                    |API jobs attach, send and collect replies in the background; do not open its activity for each job.
                    |Open Promptline only for login or manual site verification.
                    |POST /api/queue/pause or /resume controls scheduling.
                    |Manual tabs are independent of the job pool.
                """.trimMargin()
                SelectionContainer {
                    Text(text, fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Ltr)
                    )
                }
                // LocalContext.current is a composable read, so it is captured here rather than
                // inside the onClick lambda.
                val context = LocalContext.current
                Button(
                    {
                        // Places the instructions on the system clipboard as plain text under a
                        // fixed label.
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                "Promptline instructions",
                                text
                            )
                        )
                    }) {
                    Icon(Icons.Default.FileCopy, null)
                    Spacer(Modifier.width(8.dp))
                    Text(uiText("Copy instructions"))
                }
            } else if (jsonMode || root == null) {
                // This branch also catches root == null, so an unparseable draft can always be
                // repaired as text even when form mode is selected.
                Text(
                    uiText("Advanced JSON editor. Imported and unknown fields are preserved."),
                    style = MaterialTheme.typography.bodySmall
                )
                val ltr = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    textDirection = TextDirection.Ltr
                )
                // Each keystroke goes straight to onDraft without applyEdit, so the text is kept
                // exactly as typed. The red state follows the Settings.parse error rather than
                // only JSON syntax.
                OutlinedTextField(
                    draft,
                    onDraft,
                    Modifier.fillMaxWidth(),
                    enabled  = !busy,
                    textStyle = ltr,
                    label = { Text(uiText("JSON")) },
                    isError = error != null,
                    minLines = 18
                )
            } else if (section == "General") {
                // The defaults give fields for keys that the stored ui object lacks. They are
                // combined with the stored object by SettingsEditor.merge.
                val uiDefaults = Json.parseToJsonElement(
                    """{"language":"system","tabMinWidth":420}"""
                ).jsonObject
                val current = root["ui"] as? JsonObject ?: JsonObject(emptyMap())
                val ui =
                    SettingsEditor.merge(
                        uiDefaults,
                        current
                    )
                // Only language and tabMinWidth are listed. Because "ui" is also excluded from the
                // Advanced group below, any other ui keys can be edited only in the JSON editor.
                // Edits arrive with paths such as ["ui","language"].
                SettingsGroup(
                    "Appearance",
                    JsonObject(ui.filterKeys { it == "language" || it == "tabMinWidth" }),
                    listOf("ui"),
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    })
                // Queue defaults, combined in the same way, so every known queue field appears
                // even when the stored queue object is empty or absent.
                val queueDefaults = Json.parseToJsonElement(
                    """{"maxTabs":10,"throttleMs":5000,"sleepBetweenJobsMs":0,"maxRetries":2,"retryDelayMs":30000,"closeTabAfterJob":true}"""
                ).jsonObject
                val queueCurrent = root["queue"] as? JsonObject ?: JsonObject(emptyMap())
                val queue =
                    SettingsEditor.merge(
                        queueDefaults,
                        queueCurrent
                    )
                SettingsGroup(
                    "Queue",
                    queue,
                    listOf("queue"),
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    })
                // The live API status sits between the queue and connection groups, next to the
                // host and port it depends on.
                Text(
                    uiText("Local API: %1\$s", apiStatus),
                    style = MaterialTheme.typography.bodySmall
                )
                val serverDefaults = Json.parseToJsonElement(
                    """{"host":"127.0.0.1","port":7777}"""
                ).jsonObject
                val serverCurrent = root["server"] as? JsonObject ?: JsonObject(emptyMap())
                val server =
                    SettingsEditor.merge(
                        serverDefaults,
                        serverCurrent
                    )
                // advanced = true makes this group start collapsed. A search still opens it (see
                // SettingsGroupCardContent).
                SettingsGroup(
                    "API connection",
                    server,
                    listOf("server"),
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    },
                    advanced = true
                )
                // Every top-level key that the groups above and the provider sections do not
                // handle. The empty path makes edits land at the top level, for example
                // ["someKey"]. The group is skipped when nothing is left.
                val advanced =
                    root.filterKeys { it != "queue" && it != "server" && it != "ui" && it != "providers" }
                if (advanced.isNotEmpty()) SettingsGroup(
                    "Advanced",
                    JsonObject(advanced),
                    emptyList(),
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    },
                    advanced = true
                )
            } else {
                // The provider's raw object from the draft, or an empty object when the id is
                // missing. It is used directly for profile, maxTabs and the user agents, so those
                // fields show what the draft actually stores.
                val provider = (providers?.get(section) as? JsonObject) ?: JsonObject(emptyMap())
                // The other fields read Provider(...).raw. If building a Provider from the stored
                // object throws, a Provider built from an empty object is used instead, so the
                // page still renders.
                val normalized = runCatching { Provider(section, provider).raw }.getOrElse {
                    Provider(
                        section,
                        JsonObject(emptyMap())
                    ).raw
                }
                // Path prefix for every edit in this section, for example
                // ["providers","a","name"].
                val base = listOf("providers", section)
                val googleSite =
                    runCatching {
                        URI(normalized.string("newChatUrl")).host
                    }.getOrNull()
                        .let { host -> host == "google.com" || host.orEmpty().endsWith(".google.com") }
                // linkedMapOf keeps the fields in the order name, start page, account, job limit.
                // globalMaxTabs is the draft's queue.maxTabs, or 10 when it is missing or not an
                // int. It is passed as the job limit shown in the maxTabs switch.
                SettingsGroup(
                    "Provider",
                    JsonObject(
                        linkedMapOf<String, JsonElement>("name" to JsonPrimitive(
                            normalized.string(
                                "name",
                                section
                            )
                        ), "newChatUrl" to JsonPrimitive(normalized.string("newChatUrl")))
                            .apply {
                                // The Google account selector only appears for providers whose
                                // start page is on a Google host. A missing profile shows as 0,
                                // the first account.
                                if (googleSite) put(
                                    "profile",
                                    provider["profile"] ?: JsonPrimitive(0)
                                )
                                // Always shown. A missing maxTabs shows as 0, which the maxTabs
                                // field treats as "use the general job limit".
                                put("maxTabs", provider["maxTabs"] ?: JsonPrimitive(0))
                            }), base, search, !busy, { path, value -> applyEdit(root, onDraft, path, value) },
                    globalMaxTabs = (root["queue"] as? JsonObject)?.get("maxTabs")?.jsonPrimitive?.intOrNull ?: 10
                )
                val model = normalized["model"] as? JsonObject ?: JsonObject(emptyMap())
                val thinking = normalized["thinking"] as? JsonObject ?: JsonObject(emptyMap())
                // model and thinking are reduced to objects holding only "default".
                // SettingsGroupCardContent edits such objects as one field at paths like [...,
                // "model","default"]. The tools array becomes a chip list. spec = normalized lets
                // SettingField read the model options and thinking levels for its dropdowns.
                SettingsGroup(
                    "Job defaults",
                    JsonObject(
                        mapOf(
                            "model" to JsonObject(
                                mapOf(
                                    "default" to (model["default"]
                                        ?: JsonPrimitive(""))
                                )
                            ),
                            "thinking" to JsonObject(
                                mapOf(
                                    "default" to (thinking["default"]
                                        ?: JsonPrimitive(""))
                                )
                            ),
                            "tools" to (normalized["tools"] ?: JsonArray(emptyList()))
                        )
                    ),
                    base,
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(
                            root,
                            onDraft,
                            path,
                            value
                        )
                    },
                    spec = normalized)
                // Attachment settings are edited under base + "images", so a nested "method" key
                // is labelled and offered as an upload method.
                val images = normalized["images"] as? JsonObject ?: JsonObject(emptyMap())
                SettingsGroup(
                    "Attachments",
                    images,
                    base + "images",
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    })
                // Shows everything else in the normalized provider, collapsed by default. Keys
                // with their own fields above are removed, and model and thinking are added back
                // without "default", so their other sub-keys appear here while the default stays
                // in Job defaults.
                SettingsGroup(
                    "Advanced",
                    JsonObject(
                        normalized.filterKeys {
                            it !in listOf(
                                "name",
                                "newChatUrl",
                                "profile",
                                "maxTabs",
                                "chatMode",
                                "tools",
                                "images",
                                "userAgent",
                                "googleLoginUserAgent"
                            )
                        }
                            .toMutableMap().apply {
                                // If the normalized provider lacks model or thinking, an empty
                                // object is put in, which renders as an empty group.
                                listOf("model", "thinking").forEach { key ->
                                    val option = normalized[key] as? JsonObject ?: JsonObject(
                                        emptyMap()
                                    )
                                    put(
                                        key,
                                        JsonObject(option.filterKeys { it != "default" })
                                    )
                                }
                                // A group made up only for display, gathering both user agents
                                // from the raw provider object. A missing Google sign-in agent
                                // shows a fixed default string. That string is not written to the
                                // draft until the field is edited.
                                put(
                                    "browserIdentity",
                                    JsonObject(
                                        mapOf(
                                            "userAgent" to (provider["userAgent"]
                                                ?: JsonPrimitive("")),
                                            "googleLoginUserAgent" to (provider["googleLoginUserAgent"]
                                                ?: JsonPrimitive(
                                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:143.0) Gecko/20100101 Firefox/143.0"
                                                ))
                                        )
                                    )
                                )
                            }), base, search, !busy,
                    // The browser identity values live directly in the provider object.
                    { path, value -> applyEdit(root, onDraft, path.filterNot { it == "browserIdentity" }, value) },
                    advanced = true)
            }
            // Shown below every body, including the instructions page, so an invalid draft is
            // visible whichever section is open.
            error?.let {
                Text(
                    uiText(
                        "Check the settings before saving."
                    ), color = MaterialTheme.colorScheme.error)
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        }
        // The save bar sits outside the scrolling body and the key block, so it stays on screen
        // and keeps its state when the section changes.
        Surface {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (dirty) uiText("Unsaved changes") else uiText("Saved"),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                // Reset only makes sense when the draft differs from the saved settings, and it is
                // blocked while jobs run.
                TextButton(onDiscard, enabled = !busy && dirty) {
                    Icon(Icons.Default.Restore, null)
                    Spacer(Modifier.width(6.dp))
                    Text(uiText("Reset"))
                }
                // Saving needs three things: no running jobs, a draft that Settings.parse accepts,
                // and a change to save.
                Button(onSave, enabled  = !busy && error == null && dirty) {
                    Text(uiText("Apply and save"))
                }
            }
        }
    }
}

private fun readSearch(state: MutableState<String>): String = state.value

private fun writeSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Applies an edit at the given path and hands the re-encoded settings JSON on.
private fun applyEdit(
    settingsObject: JsonObject?,
    onChange: (String) -> Unit,
    path: List<String>,
    value: JsonElement
) {
    // A null object drops the edit without calling onChange. The whole draft is replaced by
    // Settings.json's encoding of the updated object, so the user's own JSON formatting is not
    // kept after a form edit.
    if (settingsObject != null) {
        onChange(
            Settings.json.encodeToString(
                JsonObject.serializer(),
                SettingsEditor.update(settingsObject, path, value)
            )
        )
    }
}

/**
 * Takes the value first and the state second, the reverse of writeSearch.
 */
private fun resetSearch(value: String, state: MutableState<String>) {
    writeSearch(state, value)
}

/**
 * The status text gives the parse error precedence over unsaved changes. An invalid draft
 * therefore reads "Invalid settings" even when it equals the saved text.
 */
@Composable
private fun SaveStatusRow(
    error: String?,
    isDirty: Boolean,
    onRevert: () -> Unit,
    isBusy: Boolean,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            uiText(
                if (error != null) "Invalid settings"
                else if (isDirty) "Unsaved changes"
                else "All changes saved"
            ),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = onRevert, enabled = isDirty && !isBusy) {
            Text(uiText("Revert"))
        }
        // The same three conditions as the main save button: a change exists, the draft parses and
        // no jobs are running.
        Button(onClick = onSave, enabled = isDirty && error == null && !isBusy) {
            Text(uiText("Save"))
        }
    }
}

/**
 * SettingsGroup renders nothing when a search is active and neither its title nor any nested key's
 * label, help or path matches. Nested groups arrive with key set to a label from settingLabel,
 * which uiText then processes again for the title.
 */
@Composable
private fun SettingsGroup(
    key: String,
    parent: JsonObject,
    path: List<String>,
    query: String,
    enabled: Boolean,
    onUpdate: (List<String>, JsonElement) -> Unit,
    advanced: Boolean = false,
    globalMaxTabs: Int = 10,
    spec: JsonObject? = null
) {
    val title = uiText(key)
    // settingsMatch searches the whole subtree, so a group stays visible when a setting several
    // levels down matches.
    if (query.isNotBlank() && !title.contains(query, ignoreCase = true) && !settingsMatch(
            parent,
            path,
            query
        )
    ) {
        return
    }
    // A title match shows the whole group, so children are no longer filtered.
    val childQuery = if (title.contains(query, ignoreCase = true)) "" else query
    // Expansion state is saved per path plus key, so groups with the same key at different depths
    // keep separate state. A group starts expanded unless it is advanced.
    val expandedState = rememberSaveable(path.joinToString(".") + key) {
        mutableStateOf(
            !advanced
        )
    }
    Card(Modifier.fillMaxWidth()) {
        // The raw query is passed as the filter, so any active search forces the card open. The
        // children are filtered by childQuery.
        SettingsGroupCardContent(
            expandedState,
            query,
            parent,
            title,
            path,
            childQuery,
            enabled,
            onUpdate,
            globalMaxTabs,
            spec
        )
    }
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Card content of a settings group: a toggle button with the group's label and,
// while expanded or while a filter is set, one row per child entry.
@Composable
private fun SettingsGroupCardContent(
    expandedState: MutableState<Boolean>,
    filter: String,
    children: JsonObject,
    label: String,
    path: List<String>,
    childQuery: String,
    enabled: Boolean,
    onChange: (List<String>, JsonElement) -> Unit,
    globalMaxTabs: Int,
    spec: JsonObject?,
) {
    // Each card holds the toggle button followed by the child rows.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Flips the saveable expansion flag that SettingsGroup owns for this path and key.
        TextButton(onClick = { expandedState.value = !expandedState.value }) {
            // The collapsed marker appears under the same condition that hides the children below,
            // so the glyph always matches what is shown.
            Text((if (!expandedState.value && filter.isBlank()) "\u25b8" else "\u25be") + " " + label)
        }
        // A search overrides a collapsed state, so matches inside collapsed advanced groups are
        // still visible.
        if (!(!expandedState.value && filter.isBlank())) {
            for ((key, value) in children) {
                // Only an exact key set of {"default"} takes this branch. {"default":"x"} becomes
                // one field, while {"default":"x","options":[…]} is shown as a nested group.
                if (value is JsonObject && value.keys == setOf("default")) {
                    // An object holding only "default" is edited as a single field.
                    SettingField(path + key + "default", value.getValue("default"), childQuery, enabled, onChange, globalMaxTabs, spec)
                } else if (value is JsonObject) {
                    // Nested groups get neither globalMaxTabs nor advanced. They use the job limit
                    // of 10 and start expanded, while spec is passed on for default-value
                    // dropdowns.
                    SettingsGroup(settingLabel(key), value, path + key, childQuery, enabled, onChange, spec = spec)
                } else {
                    // Primitive values and arrays each become one field at path + key.
                    SettingField(path + key, value, childQuery, enabled, onChange, globalMaxTabs, spec)
                }
            }
        }
    }
}

// Switch for a numeric setting: turning it off stores 0, turning it on stores the given value.
private fun setToggledNumber(
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    value: Int,
    off: Boolean,
) {
    // With value 5: switching off stores 0 and switching on stores 5.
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
    // Profile options are digit strings, so they are stored as integers. Every other option is
    // stored as a string.
    onChange(path, if (key == "profile") JsonPrimitive(option.toInt()) else JsonPrimitive(option))
    writeBoolState(expanded, false)
}

private fun removeArrayItem(
    onChange: (List<String>, JsonElement) -> Unit,
    path: List<String>,
    value: JsonElement,
    index: Int,
) {
    // Removes only the element at index, so an equal value elsewhere in the array survives. value
    // must be a JsonArray.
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
    // Duplicates are checked by the trimmed text against each item's content. The input is cleared
    // even when the item was already present.
    val item = readItemState(itemState).trim()
    val items = value as JsonArray
    if (items.none { it.jsonPrimitive.content == item }) {
        onChange(path, JsonArray(items + JsonPrimitive(item)))
    }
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
    // The raw text is stored first, so the field shows exactly what was typed even when it does
    // not parse.
    writeValueState(valueState, next)
    val normalized = next.map { char ->
        when {
            // Character.digit accepts any Unicode decimal digit. Adding its value to '0' turns it
            // into an ASCII digit, so Arabic-Indic one, the Arabic decimal separator and
            // Arabic-Indic five become "1.5".
            Character.digit(char, 10) >= 0 -> '0' + Character.digit(char, 10)
            char == '\u066b' -> '.'
            else -> char
        }
    }.joinToString("")
    // Seconds become milliseconds by truncation: "1.5" gives 1500 and "0.0015" gives 1. Negative,
    // infinite or unparsable input is stored as the raw text string.
    val element: JsonElement = when {
        inSeconds -> normalized.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { JsonPrimitive((it * 1000).toLong()) }
            ?: JsonPrimitive(next)
        // Integers that do not parse are stored as the raw string rather than being dropped.
        isInteger -> normalized.toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(next)
        // A value that is already a string stays a string, so text such as "123" is not turned
        // into a number.
        current != null && current.isString -> JsonPrimitive(next)
        else -> runCatching { Json.parseToJsonElement(next) }.getOrElse { JsonPrimitive(next) }
    }
    // The element is sent on every keystroke, whether it parsed or fell back to text.
    onChange(path, element)
}

/**
 * Composable only because uiText is called for labels and help. A key matches on its label, its
 * help text or its dotted path, and matching recurses into nested objects. The query "retry"
 * matches "queue.retryDelayMs".
 */
@Composable
private fun settingsMatch(json: JsonObject, path: List<String>, query: String): Boolean {
    return json.any { (key, value) ->
        val childPath = path + key
        // The dotted path makes raw key names searchable, for example "images.method".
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
        // "method" is labelled by the nearest known parent in the path. Upload is checked first,
        // then text entry, and clicking is the fallback.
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

/**
 * The help text is chosen by the last path element. Some branches also inspect the rest of the
 * path to tell apart keys that are reused in several places.
 */
private fun settingHelp(path: List<String>): String {
    // path.last() requires a non-empty path. Callers pass child paths, which always end in the
    // key.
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
            // Checked before "typing", so a path containing both gets the upload help.
            path.contains("images") -> "How reference images enter the chat. File picker also supports documents; keep a working method for this provider."
            path.contains("typing") -> "How prompts are inserted without opening the on-screen keyboard."
            else -> "How the app activates page buttons. Touch click uses native device input."
        }
        "chatMode" -> "Start a fresh chat or continue one chat. A job's session or conversation URL takes priority."
        "tools" -> "Tool names jobs may request, exactly as shown on the provider page."
        else -> when {
            // The fallbacks are checked in order: selector-bearing groups first, then sketch, then
            // modes, then the generic advanced text. ["providers","a","model","buttonSelector"]
            // gets the selector help.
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
    // The last path element decides the label, help, control and unit, so the same key gets the
    // same treatment anywhere in the tree.
    val key = path.last()
    val label = uiText(settingLabel(key, path))
    val help = uiText(settingHelp(path))
    // Hides this field during a search that misses its label, help and dotted path. A group whose
    // title matched passes an empty search, so all its fields stay visible.
    if (search.isNotBlank() && !"$label $help ${path.joinToString(".")}".contains(search, true)) return
    val primitive = value as? JsonPrimitive
    // The per-provider job limit is a switch plus a number. A stored 0 means "inherit the general
    // limit". Turning the switch off stores the general limit as a starting value, and returning
    // early hides the number field while inheriting.
    if (key == "maxTabs" && path.firstOrNull() == "providers") {
        // A missing value or a non-integer does not count as inheriting, so the number field is
        // shown.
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
        if (inherited) return
    }

    // Each choice pairs the stored value with the shown title. A non-empty list turns the field
    // into a dropdown. The order of the conditions matters only for "method" and "default", which
    // depend on the path and spec.
    val choices = when {
        key == "language" -> listOf("system" to uiText("Device language"), "en" to "English", "ar" to "العربية")
        key == "chatMode" -> listOf("new" to uiText("New chat for each job"), "same" to uiText("Reuse one chat"))
        // Stored values 0 to 9 are shown as accounts 1 to 10.
        key == "profile" -> (0..9).map {
            it.toString() to uiText("Account %1\$d", it + 1)
        }
        key == "method" && path.contains("images") -> listOf(
            "fileInput" to uiText("File picker"),
            "paste" to uiText("Paste"),
            "drop" to uiText("Drop"),
            "plusMenu" to uiText("Upload menu"),
        )
        // The typing methods pass their stored names through uiText as titles.
        key == "method" && path.contains("typing") -> listOf("paste", "execCommand", "insertText").map { it to uiText(it) }
        key == "method" && path.contains("click") -> listOf("dom" to uiText("Page click"), "mouse" to uiText("Touch click"))
        key == "mode" && path.contains("thinking") -> listOf("menu" to uiText("Menu"), "slider" to uiText("Slider"))
        key == "default" && spec != null -> {
            // The setting group (model or thinking) is the path element just above "default". The
            // "model" entry lists its values under "options", and every other entry under "levels".
            val group = path[path.size - 2]
            // Only an object under that group's name supplies options. Anything else leaves the
            // list with just "Site default". With thinking levels ["low","high"], the choices are
            // "", "low" and "high", and non-primitive entries are skipped.
            val groupSpec = spec[group] as? JsonObject
            val options = (groupSpec?.get(if (group == "model") "options" else "levels") as? JsonArray).orEmpty()
            listOf("" to uiText("Site default")) + options.mapNotNull { option -> (option as? JsonPrimitive)?.contentOrNull?.let { it to it } }
        }
        else -> emptyList()
    }
    if (choices.isNotEmpty()) {
        // Plain remember, so an open menu is not restored after a configuration change.
        val open = remember { mutableStateOf(false) }
        Column {
            Text(label, style = MaterialTheme.typography.labelLarge)
            // Content text is compared with the stored choice values. A numeric profile of 1 has
            // content "1" and matches "1". A value outside the list is shown as its raw text.
            val current = primitive?.content
            OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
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
        // The pending item text is keyed by the dotted path, so each list keeps its own input.
        val draft = remember(path.joinToString(".")) { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip's button removes its item by position, leaving equal items elsewhere
                // in the list in place.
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
                // Appends the trimmed input as a new string item and clears the input. The button
                // stays disabled while the input is blank.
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
        // booleanOrNull would also accept the strings "true" and "false", so the isString check
        // keeps those as text and gives only real JSON booleans a switch.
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
        // Arrays that reach this branch contain non-string items. They are edited as JSON text and
        // get a taller field.
        val arrayValue = value is JsonArray
        // Keys ending in "Ms" are stored in milliseconds but edited in seconds.
        val isSeconds = key.endsWith("Ms")
        // A number field covers seconds keys, the listed integer keys whatever their stored type,
        // and any non-string value that reads as a long.
        val numberField = isSeconds ||
            key in listOf("maxTabs", "maxRetries", "port", "tabMinWidth", "minSize") ||
            primitive != null && !primitive.isString && primitive.longOrNull != null
        // 5000 becomes 5.0, shown as "5", and 1500 becomes "1.5". A stored millisecond value that
        // is not a long falls through to its JSON text.
        val initialText = when {
            isSeconds && primitive?.longOrNull != null ->
                (primitive.long / 1000.0).toString().removeSuffix(".0")

            primitive != null && primitive.isString -> primitive.content
            else -> value.toString()
        }
        // A new state is made whenever the path or the rendering of the stored value changes, for
        // example after an import or a JSON edit. The field always starts from the stored value.
        val text = remember(path.joinToString("."), initialText) { mutableStateOf(initialText) }
        // Paths, hosts and user agents always read left to right, whatever the UI language.
        val forceLeft = path.any { it in listOf("selectors", "sketch", "modes", "browserIdentity") } ||
            key in listOf("newChatUrl", "host", "userAgent", "googleLoginUserAgent") || arrayValue
        // The typed text is kept on screen. An edit is sent only when the trimmed text parses for
        // the field's kind, so invalid input leaves the stored value unchanged.
        OutlinedTextField(
            value = text.value,
            onValueChange = { raw ->
                text.value = raw
                val parsed = raw.trim()
                when {
                    // Seconds are rounded to the nearest millisecond: "0.0015" becomes 2.
                    isSeconds -> parsed.toDoubleOrNull()?.let { onSet(path, JsonPrimitive((it * 1000).roundToLong())) }
                    // Number fields accept only whole numbers, so "2.5" in a retries field is not
                    // sent.
                    numberField -> parsed.toLongOrNull()?.let { onSet(path, JsonPrimitive(it)) }
                    // String values keep the untrimmed text, so surrounding spaces are preserved.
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
                            // Numbers, URLs, hosts, user agents and selector-like values are
                            // forced left to right.
                            TextDirection.Ltr
                        } else {
                            // Other text takes its direction from its own content.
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
                            // Number fields get the decimal keyboard so that seconds values can
                            // include a fraction.
                            numberField -> KeyboardType.Decimal
                            key == "newChatUrl" -> KeyboardType.Uri
                            else -> KeyboardType.Text
                        },
                ),
            minLines = if (arrayValue) 2 else 1,
        )
    }
}
