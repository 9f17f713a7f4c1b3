/*
 * Renders one job result as a lazy-list item: it reads the path at index, resolves it to a File
 * through the service's repository, and shows a 320 dp preview above two buttons that pass that
 * same File to the caller's save and share callbacks.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.weldanex.promptline.service.PromptlineService

import java.io.File

/**
 * One result image of a job: its preview above save and share buttons.
 */
@Composable
internal fun LazyItemScope.JobItemContent(
    items: List<String>,
    index: Int,
    service: PromptlineService,
    onSave: (File) -> Unit,
    onShare: (File) -> Unit
) {
    // Throws when index is outside 0 until items.size, so index must come from this same list.
    val path = items[index]
    val file = service.repository.resultFile(path)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ImagePreview(
            file = file,
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
            circle = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both click lambdas capture the File resolved during this composition, not a fresh
            // lookup.
            OutlinedButton(
                onClick = { onSave(file) },
                    content = { Text("Save to gallery") }
            ) 
            OutlinedButton(
                onClick = { onShare(file) },
                    content = { Text("Share") }
            ) 
        }
    }
}
