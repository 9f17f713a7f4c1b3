/*
 * Falls back to the Queue page, with cleared history and no expanded browser, whenever page is set
 * to a name outside the five known pages.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
fun resetPageIfUnknown(page: MutableState<String>, history: MutableState<List<String>>, expandedBrowser: MutableState<String?>) {
    LaunchedEffect(page.value) {
        if (listOf("Queue", "Browser", "Settings", "Shared", "Job").contains(page.value)) {
            return@LaunchedEffect
        }
        history.value = emptyList()
        page.value = "Queue"
        expandedBrowser.value = null
    }
}
