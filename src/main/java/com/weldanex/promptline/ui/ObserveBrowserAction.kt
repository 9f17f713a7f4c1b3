/*
 * Handles browser action requests: an open request reopens the URL with the origin tab's provider
 * and account and shows the new tab, while other kinds download a file for sharing or saving.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldanex.promptline.browser.BrowserAction
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
fun observeBrowserAction(browserAction: State<BrowserAction?>, service: PromptlineService, onShareImage: (File) -> Unit, onSaveImage: (File) -> Unit, selectedJob: MutableState<String?>, page: MutableState<String>, expandedBrowser: MutableState<String?>, history: MutableState<List<String>>, scope: CoroutineScope, localError: MutableState<String>) {
    // Keyed on the request value, so an equal value emitted again does not rerun the effect.
    LaunchedEffect(browserAction.value) {
        val request = browserAction.value ?: return@LaunchedEffect
        action(scope, localError) {
            if (request.kind == "open") {
                // If the origin tab has closed since the request, error throws before anything is
                // opened.
                val tab =
                    service.browser.tabs.value.find { tab -> tab.id == request.tabId }
                        ?: error("Origin tab was closed")
                val opened = service.openProvider(tab.provider, tab.account, request.url)
                navigate(
                    service,
                    selectedJob,
                    page,
                    expandedBrowser,
                    history,
                    "Browser",
                    tabId = opened.id
                )
            } else {
                val file = service.download(request)
                // Any kind other than share-image, including unexpected ones, goes to the save
                // callback.
                if (request.kind == "share-image") onShareImage(file) else onSaveImage(file)
            }
        }
    }
}
