/*
 * Writes the activity's pending report to a Uri on the IO dispatcher, so the caller's thread never
 * does the stream work.
 */
package com.weldanex.promptline

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ExportReportAction(private val target: MainActivity, private val uri: Uri) {
    suspend fun invoke() {
        withContext(Dispatchers.IO) { ReportWriter(target, uri).write() }
    }
}

/**
 * Builds a new action for each call and suspends until the write finishes or throws.
 */
internal suspend fun exportReportJob(target: MainActivity, uri: Uri) = ExportReportAction(target, uri).invoke()
