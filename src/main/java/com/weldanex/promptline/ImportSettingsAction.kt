/*
 * Reads a settings file from a Uri on the IO dispatcher, then stores the text in importedSettings
 * in the caller's coroutine context.
 */
package com.weldanex.promptline

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ImportSettingsAction(private val target: MainActivity, private val uri: Uri) {
    suspend fun invoke() {
        val imported = withContext(Dispatchers.IO) { SettingsReader(target, uri).read() }
        // If the read throws, this assignment is never reached and importedSettings keeps its old
        // value.
        target.importedSettings = imported
    }
}

internal suspend fun importSettingsJob(target: MainActivity, uri: Uri) = ImportSettingsAction(target, uri).invoke()
