/*
 * Reads a settings file from a Uri into a String and rejects files longer than MAX_SETTINGS_CHARS
 * characters.
 */
package com.weldanex.promptline

import android.net.Uri

/**
 * The limit counts chars, not bytes; 524288 is 512 times 1024.
 */
private const val MAX_SETTINGS_CHARS = 524288

internal class SettingsReader(private val target: MainActivity, private val uri: Uri) {
    fun read(): String {
        val stream = target.contentResolver.openInputStream(uri) ?: error("Could not read settings file")
        return stream.bufferedReader().use { reader ->
            // One extra slot detects files that exceed the limit
            val buffer = CharArray(MAX_SETTINGS_CHARS + 1)
            var total = 0
            // A single read may return fewer chars than asked, so the loop runs until the buffer
            // fills or the stream ends.
            while (total < buffer.size) {
                val count = reader.read(buffer, total, buffer.size - total)
                if (count < 0) break
                total += count
            }
            // A file of exactly 524288 chars leaves total at 524288 and passes, while one more
            // char fills the extra slot to 524289 and fails.
            require(total <= MAX_SETTINGS_CHARS) { "Settings file must be smaller than 512 KB" }
            String(buffer, 0, total)
        }
    }
}
