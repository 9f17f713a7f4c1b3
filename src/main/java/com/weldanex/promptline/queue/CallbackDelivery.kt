/*
 * Posts the job's public JSON to its callback URL. Any thrown error or non-2xx status is caught as
 * a failed Result, and the failure is logged against the job on the main dispatcher.
 */
package com.weldanex.promptline.queue

import com.weldanex.promptline.data.JobJson
import com.weldanex.promptline.data.JobRecord
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallbackDelivery(private val queue: JobQueue, private val job: JobRecord) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val conn = URI(job.callbackUrl).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"; conn.connectTimeout = 10_000; conn.readTimeout = 10_000; conn.setRequestProperty("Content-Type", "application/json"); conn.doOutput = true
            conn.outputStream.use { it.write(JobJson.public(job).toString().toByteArray(Charsets.UTF_8)) }
            // Any status outside 200..299 is a failure; a 500, for example, fails with the message
            // "HTTP 500", which then appears in the log.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
        } finally { conn.disconnect() }
    }.onFailure { withContext(Dispatchers.Main) { queue.log(job.id, "Callback failed: ${it.message}") } }
}
