package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

// Row for one picked file in the new-job list: optional image preview, name with size, remove button.
@Composable
internal fun LazyItemScope.NewJobItemContent(
    items: List<File>,
    index: Int,
    importing: Boolean,
    onRemove: (File) -> Unit
) {
    val file = items[index]
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
        Arrangement.spacedBy(12.dp)) {
        // Case-insensitive extension check, so "PNG" also previews; any other file shows only its
        // name and size.
        if (file.extension.lowercase() in listOf("png", "jpg", "jpeg", "gif", "webp", "bmp")) {
            ImagePreview(file, Modifier.size(72.dp), true)
        }
        // Name is cut to 36 characters after the "<uuid>-" prefix of the copy (Repository.copyAttachment);
        // size is whole KB rounded down, so 1536 bytes shows 1 KB.
        Text(
            text = "${file.name.replace(Regex("^[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}-"), "").take(36)} · ${file.length() / 1024} KB",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f)
        )
        // Removal is disabled while an import runs.
        TextButton(
            onClick = { onRemove(file) },
            enabled = !importing
        ) { Text(uiText("Remove")) }
    }
}
