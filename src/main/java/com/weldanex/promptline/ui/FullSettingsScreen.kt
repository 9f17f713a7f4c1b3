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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.SettingsEditor
import com.weldanex.promptline.data.string
import com.weldanex.promptline.service.PromptlineService
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
    val settings by service.settings.collectAsStateWithLifecycle()
    val apiStatus by service.apiStatus.collectAsStateWithLifecycle()
    // Saveable, so the chosen section, search text and editor mode survive configuration changes.
    var section by rememberSaveable { mutableStateOf("General") }
    var search by rememberSaveable { mutableStateOf("") }
    var jsonMode by rememberSaveable { mutableStateOf(false) }
    // Null when the draft is not a JSON object. The body then falls through to the raw JSON
    // editor, so broken text can always be fixed by hand.
    val root = remember(draft) { runCatching { Json.parseToJsonElement(draft).jsonObject }.getOrNull() }
    // Recomputed only when the draft changes. A non-null message turns the editor red and disables
    // "Apply and save", so a draft that Settings.parse rejects can never be saved.
    val error = remember(draft) { runCatching { Settings.parse(draft) }.exceptionOrNull()?.message }
    // Text comparison against the saved settings. Formatting-only changes to the draft also count
    // as unsaved.
    val dirty = draft != settings.text()
    val providers = root?.get("providers") as? JsonObject
    // Chips follow the draft's providers object, so added or removed providers appear before
    // saving. When the draft has no such object, the saved settings supply the ids.
    val providerIds = providers?.keys ?: settings.providers.keys
    // Fall back to the general section when the selected provider disappears.
    LaunchedEffect(providerIds) {
        // Runs whenever the id set changes, for example after a provider is deleted in the JSON
        // editor. Without it the body would show an empty provider form for a section that no
        // longer exists.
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
                // Order is General first, then providers in key order, then AI skill. An id is
                // labelled by its provider's "name" field, falling back to the id itself.
                for (id in listOf("General") + providerIds + "AI skill") {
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
                TextButton(
                    { jsonMode = !jsonMode }) {
                    Text(uiText(if (jsonMode) "Form" else "JSON"))
                }
            }
        }
        // Keying on section and mode gives each view a fresh scroll state and fresh remembered
        // child state. Switching sections therefore starts at the top and drops field state from
        // another provider.
        key(section, jsonMode) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Import is blocked while jobs run, because it replaces the draft. Export only
                // reads, so it stays enabled.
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
            // AI skill wins only in form mode. In JSON mode the raw editor is shown even for this
            // section.
            if (section == "AI skill" && !jsonMode) {
                Text(
                    uiText(
                        "Copy these instructions to the app agent that will send jobs to this device."
                    )
                )
                // trimMargin strips each line up to and including the leading '|'. apiStatus is
                // read on each recomposition, so copied text carries the current API state.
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
                val context = LocalContext.current
                Button(
                    {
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
                Text(
                    uiText("Advanced JSON editor. Imported and unknown fields are preserved."),
                    style = MaterialTheme.typography.bodySmall
                )
                val ltr = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    textDirection = TextDirection.Ltr
                )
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
                // These defaults are merged with the draft's ui object so the form has these
                // fields to show even when the draft omits them.
                val uiDefaults = Json.parseToJsonElement(
                    """{"language":"system","tabMinWidth":420}"""
                ).jsonObject
                val current = root["ui"] as? JsonObject ?: JsonObject(emptyMap())
                val ui =
                    SettingsEditor.merge(
                        uiDefaults,
                        current
                    )
                // Only language and tabMinWidth are offered here. The Advanced group below
                // excludes "ui", so any other ui keys are reachable only in the JSON editor.
                SettingsGroup(
                    "Appearance",
                    JsonObject(ui.filterKeys { it == "language" || it == "tabMinWidth" }),
                    listOf("ui"),
                    search,
                    !busy,
                    { path, value ->
                        applyEdit(root, onDraft, path, value)
                    })
                // maxTabs 10 here matches the fallback used for globalMaxTabs on provider pages.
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
                // Catch-all for top-level keys no other group handles. The empty path means edits
                // land directly under the root object.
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
                // A provider missing from the draft, or one that is not an object, is edited as an
                // empty object.
                val provider = (providers?.get(section) as? JsonObject) ?: JsonObject(emptyMap())
                // If building a Provider from the draft throws, the empty provider's raw values
                // are shown instead of failing the screen.
                val normalized = runCatching { Provider(section, provider).raw }.getOrElse {
                    Provider(
                        section,
                        JsonObject(emptyMap())
                    ).raw
                }
                val base = listOf("providers", section)
                // True only for exactly google.com or a subdomain of it. An unparsable URL or one
                // without a host gives false; orEmpty() turns a null host into "", which ends with
                // neither.
                val googleSite =
                    runCatching {
                        URI(normalized.string("newChatUrl")).host
                    }.getOrNull()
                        .let { host -> host == "google.com" || host.orEmpty().endsWith(".google.com") }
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
                                // Profile is offered only for Google sites. Like maxTabs, it is
                                // read from the draft's provider object, not the normalized one,
                                // and defaults to 0.
                                if (googleSite) put(
                                    "profile",
                                    provider["profile"] ?: JsonPrimitive(0)
                                )
                                put("maxTabs", provider["maxTabs"] ?: JsonPrimitive(0))
                            }), base, search, !busy, { path, value -> applyEdit(root, onDraft, path, value) },
                    globalMaxTabs = (root["queue"] as? JsonObject)?.get("maxTabs")?.jsonPrimitive?.intOrNull ?: 10
                )
                val model = normalized["model"] as? JsonObject ?: JsonObject(emptyMap())
                val thinking = normalized["thinking"] as? JsonObject ?: JsonObject(emptyMap())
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
                    chatModes = normalized)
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
                SettingsGroup(
                    "Advanced",
                    JsonObject(
                        normalized.filterKeys {
                            // These keys are either edited in the groups above or regrouped under
                            // browserIdentity below. Excluding them avoids showing the same value
                            // twice.
                            it !in listOf(
                                "name",
                                "newChatUrl",
                                "profile",
                                "maxTabs",
                                "chatMode",
                                "images",
                                "userAgent",
                                "googleLoginUserAgent"
                            )
                        }
                            .toMutableMap().apply {
                                listOf("model", "thinking").forEach { key ->
                                    val option = normalized[key] as? JsonObject ?: JsonObject(
                                        emptyMap()
                                    )
                                    put(
                                        key,
                                        JsonObject(option.filterKeys { it != "default" })
                                    )
                                }
                                // browserIdentity is a display-only wrapper; its values come from
                                // the draft's provider object. googleLoginUserAgent shows this
                                // fixed agent string when the provider sets none.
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
            // The parse message is shown under every section, so it stays visible after switching
            // away from the field that caused it.
            error?.let {
                Text(
                    uiText(
                        "Check the settings before saving."
                    ), color = MaterialTheme.colorScheme.error)
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        }
        Surface {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (dirty) uiText("Unsaved changes") else uiText("Saved"),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                // Reset only makes sense with unsaved changes, and is blocked while jobs run.
                TextButton(onDiscard, enabled = !busy && dirty) {
                    Icon(Icons.Default.Restore, null)
                    Spacer(Modifier.width(6.dp))
                    Text(uiText("Reset"))
                }
                // Saving needs all three: no running jobs, a draft that parses, and an actual
                // difference from the saved text.
                Button(onSave, enabled  = !busy && error == null && dirty) {
                    Text(uiText("Apply and save"))
                }
            }
        }
    }
}
