/*
 * Turns a pending UI request's JSON body into navigate calls on the shared selection, page,
 * expanded-browser and history states.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.weldanex.promptline.service.PromptlineService
import com.weldanex.promptline.service.UiRequest
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun handleUiRequest(
    uiRequest: State<UiRequest?>,
    service: PromptlineService,
    selectedJob: MutableState<String?>,
    page: MutableState<String>,
    expandedBrowser: MutableState<String?>,
    history: MutableState<List<String>>
) {
    // Without a request nothing happens.
    val request = uiRequest.value ?: return
    val body = request.body
    // Pane names are lowercased before the lookup, so "QUEUE" maps to Queue. An unknown name or a
    // JSON null makes no call.
    body["pane"]?.jsonPrimitive?.contentOrNull?.let { pane ->
        mapOf(
            "queue" to "Queue",
            "browser" to "Browser",
            "settings" to "Settings"
        )[pane.lowercase()]?.let { target ->
            navigate(service, selectedJob, page, expandedBrowser, history, target)
        }
    }
    // The keys do not exclude each other. Each key that is present triggers its own navigate call,
    // in the order pane, openJob, focusTab, so the last one present is the most recent navigation.
    body["openJob"]?.jsonPrimitive?.contentOrNull?.let { jobId ->
        navigate(service, selectedJob, page, expandedBrowser, history, "Job", jobId = jobId)
    }
    body["focusTab"]?.jsonPrimitive?.contentOrNull?.let { tabId ->
        navigate(service, selectedJob, page, expandedBrowser, history, "Browser", tabId = tabId)
    }
}
