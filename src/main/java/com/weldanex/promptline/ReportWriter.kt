/*
 * Writes the activity's pendingExport text as bytes to the given Uri and fails with an error when
 * no stream opens.
 */
package com.weldanex.promptline

import android.net.Uri

internal class ReportWriter(private val target: MainActivity, private val uri: Uri) {
    fun write() {
        val document = target.contentResolver.openOutputStream(uri) ?: error("Could not write report")
        // use closes the stream even if the write throws.
        document.use { it.write(target.pendingExport.toByteArray()) }
    }
}
