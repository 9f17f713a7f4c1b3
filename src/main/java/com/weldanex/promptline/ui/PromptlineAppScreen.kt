package com.weldanex.promptline.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The whole UI. While no service is bound it offers Reconnect; otherwise it shows the Queue,
 * Shared (new job), Job, Browser and Settings pages, with the activity's and the pages' errors in a
 * banner above them.
 */
@Composable
fun PromptlineApp(
    service: PromptlineService?,
    prompt: String,
    files: List<File>,
    error: String,
    importedSettings: String?,
    shared: Boolean,
    busyImporting: Boolean,
    onPrompt: (String) -> Unit,
    onPickImages: () -> Unit,
    onRemoveFile: (File) -> Unit,
    onDismissError: () -> Unit,
    onImport: () -> Unit,
    onConsumeImport: () -> Unit,
    onExport: (String) -> Unit,
    onShareImage: (File) -> Unit,
    onSaveImage: (File) -> Unit,
    onReconnect: () -> Unit,
    openJob: String?,
    shareVersion: Int,
    onShareLog: (File) -> Unit,
    onSaveLog: (File) -> Unit,
) {
    val language = service?.settings?.collectAsState()?.value?.language() ?: "system"
    MaterialTheme {
        AppLanguage(language) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    val localError = remember { mutableStateOf("") }
                    Banner(error, onDismissError)
                    Banner(localError.value) { localError.value = "" }
                    // The service's newest notice; Dismiss clears them all.
                    service?.let { Banner(it.notices.collectAsState().value.lastOrNull().orEmpty()) { it.notices.value = emptyList() } }
                    if (service == null) {
                        Column(
                            Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(uiText("Connecting to browser service…"))
                            Button(onReconnect, content = PromptlineAppSlots.reconnectLabel)
                        }
                    } else {
                        Pages(
                            service, prompt, files, importedSettings, shared, busyImporting, onPrompt, onPickImages,
                            onRemoveFile, onImport, onConsumeImport, onExport, onShareImage, onSaveImage, openJob,
                            shareVersion, onShareLog, onSaveLog, localError,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Banner(message: String, onDismiss: () -> Unit) {
    if (message.isBlank()) return
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onDismiss, content = PromptlineAppSlots.dismissLabel)
        }
    }
}

@Composable
private fun Pages(
    service: PromptlineService,
    prompt: String,
    files: List<File>,
    importedSettings: String?,
    shared: Boolean,
    busyImporting: Boolean,
    onPrompt: (String) -> Unit,
    onPickImages: () -> Unit,
    onRemoveFile: (File) -> Unit,
    onImport: () -> Unit,
    onConsumeImport: () -> Unit,
    onExport: (String) -> Unit,
    onShareImage: (File) -> Unit,
    onSaveImage: (File) -> Unit,
    openJob: String?,
    shareVersion: Int,
    onShareLog: (File) -> Unit,
    onSaveLog: (File) -> Unit,
    localError: MutableState<String>,
) {
    val page = rememberSaveable { mutableStateOf("Queue") }
    val history = remember { mutableStateOf(listOf<String>()) }
    val selectedJob = rememberSaveable { mutableStateOf<String?>(null) }
    val expandedBrowser = rememberSaveable { mutableStateOf<String?>(null) }
    val draft = rememberSaveable { mutableStateOf("") }
    val lastSaved = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val settings = service.settings.collectAsState()
    val jobs = service.queue.jobs.collectAsState()
    val tabs = service.browser.tabs.collectAsState()
    val focusedTab = service.focusedTabId.collectAsState()
    val requestedTab = service.inputTab.collectAsState()
    val uiRequest = service.uiRequest.collectAsState()
    val browserAction = service.browserAction.collectAsState()

    resetPageIfUnknown(page, history, expandedBrowser)
    // Every share counts, also a second one while the Shared page is already open.
    key(shareVersion) { navigateIfShared(shared, service, selectedJob, page, expandedBrowser, history) }
    LaunchedEffect(openJob) { openJobEffect(openJob, service, selectedJob, page, expandedBrowser, history) }
    LaunchedEffect(importedSettings) {
        importedSettingsEffect(importedSettings, onConsumeImport, draft, service, selectedJob, page, expandedBrowser, history)
    }
    LaunchedEffect(page.value, expandedBrowser.value) { focusBrowserTabEffect(service, expandedBrowser, page) }
    LaunchedEffect(focusedTab.value) { navigateToFocusedTab(focusedTab, service, selectedJob, page, expandedBrowser, history) }
    LaunchedEffect(requestedTab.value) { navigateToRequestedTab(requestedTab, service, selectedJob, page, expandedBrowser, history) }
    LaunchedEffect(uiRequest.value) { handleUiRequest(uiRequest, service, selectedJob, page, expandedBrowser, history) }
    LaunchedEffect(settings.value) { syncDraftWithSettings(settings.value, draft, lastSaved) }
    observeBrowserAction(browserAction, service, onShareImage, onSaveImage, selectedJob, page, expandedBrowser, history, scope, localError)
    BackHandler(
        page.value != "Queue" || expandedBrowser.value != null,
        remember(service) { GoBackFunction(service, page, expandedBrowser, history, selectedJob) },
    )
    val goTo = { target: String -> navigate(service, selectedJob, page, expandedBrowser, history, target) }
    val back = { goBack(service, page, expandedBrowser, history, selectedJob) }

    Column(Modifier.fillMaxSize()) {
        if (page.value != "Browser" || expandedBrowser.value == null) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf(
                    "Queue" to uiText("Queue"),
                    "Shared" to uiText("Add"),
                    "Browser" to uiText("Browser · %1\$d tabs", tabs.value.size),
                    "Settings" to uiText("Settings"),
                ).forEach { (target, label) ->
                    FilterChip(page.value == target, { goTo(target) }, label = { Text(label) })
                }
            }
        }
        Box(Modifier.weight(1f)) {
            when (page.value) {
                "Queue" -> QueuePage(service, { navigate(service, selectedJob, page, expandedBrowser, history, "Job", it.id) }, onExport)
                "Job" -> JobPage(
                    service, selectedJob.value, back,
                    { openJobTab(service, it, selectedJob, page, expandedBrowser, history) },
                    onSaveImage, onShareImage, onSaveLog, onShareLog, scope, localError,
                )
                "Shared" -> SharedPage(
                    service, shared, prompt, files, busyImporting, onPrompt, onPickImages, onRemoveFile,
                    { build -> action(scope, localError) { addJobAndNavigate(service, build(), selectedJob, page, expandedBrowser, history) } },
                )
                "Browser" -> BrowserPage(service, expandedBrowser, scope, localError)
                "Settings" -> FullSettingsScreen(
                    service, draft.value, jobs.value.any { it.status == "running" }, { draft.value = it }, onImport,
                    { onExport(settings.value.text()) },
                    { action(scope, localError) { saveDraft(service, draft) } },
                    { draft.value = settings.value.text() },
                )
            }
        }
    }
}

/**
 * Shows a page, remembering the one left so goBack can return to it. A job id selects the Job
 * page's job; on the Browser page a tab id that is still open is shown full screen.
 */
fun navigate(
    service: PromptlineService,
    selectedJob: MutableState<String?>,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>,
    target: String,
    jobId: String? = null,
    tabId: String? = null,
) {
    if (page.value != target) history.value = (history.value + page.value).takeLast(20)
    if (jobId != null) selectedJob.value = jobId
    if (target == "Browser") expandedBrowser.value = tabId?.takeIf { id -> service.browser.tabs.value.any { it.id == id } }
    page.value = target
}

/** A full-screen tab goes back to the tab grid first; otherwise the previous page is shown. */
fun goBack(
    service: PromptlineService,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>,
    selectedJob: MutableState<String?>,
) {
    if (page.value == "Browser" && expandedBrowser.value != null) {
        expandedBrowser.value = null
        return
    }
    page.value = history.value.lastOrNull() ?: "Queue"
    history.value = history.value.dropLast(1)
    if (page.value == "Job" && service.queue.get(selectedJob.value.orEmpty()) == null) page.value = "Queue"
}

/** Runs a UI action; its failure message goes to the banner instead of crashing the app. */
fun action(scope: CoroutineScope, localError: MutableState<String>, block: suspend () -> Unit) {
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            localError.value = e.message ?: "Action failed"
        }
    }
}
