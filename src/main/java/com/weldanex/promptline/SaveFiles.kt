package com.weldanex.promptline

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the file into the document the picker created. */
internal suspend fun saveDocumentJob(target: MainActivity, uri: Uri, file: File) = withContext(Dispatchers.IO) {
    val document = target.contentResolver.openOutputStream(uri) ?: error("Could not write ${file.name}")
    document.use { output -> file.inputStream().use { it.copyTo(output) } }
}

/**
 * Writes an image to Pictures/Promptline through MediaStore (Android 10 and later). The entry stays
 * pending until the copy is complete and is removed again when the copy fails.
 */
internal fun saveImageFile(target: MainActivity, file: File) {
    val resolver = target.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, target.mime(file))
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Promptline")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("Could not save ${file.name}")
    try {
        (resolver.openOutputStream(uri) ?: error("Could not save ${file.name}")).use { output -> file.inputStream().use { it.copyTo(output) } }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        throw e
    }
}
