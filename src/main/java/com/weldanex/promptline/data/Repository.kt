/*
 * Stores the app's data under filesDir: per-job diagnostic logs and their exports, imported
 * attachments, per-job copies of inputs, result folders, settings and a run report. Diagnostic
 * calls hold one mutex and run on the IO dispatcher, so reading a job's events and rewriting its
 * file happen as one step. Attachments arrive as content URIs or base64 payloads, and each gets a
 * cleaned name with a random UUID prefix and a 20 MB cap. copyJobInputs accepts only paths already
 * inside filesDir. purgeJob deletes a job's results, uploads, log and exports.
 */
package com.weldanex.promptline.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.AtomicFile
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repository(private val context: Context) {
    /**
     * Shared by recordDiagnostic and exportDiagnostic so that two read-then-rewrite passes on one
     * job file cannot interleave and lose an event.
     */
    private val diagnosticMutex = Mutex()
    private val diagnosticDirectory = File(context.filesDir, "diagnostics")
    private val settingsFile = File(context.filesDir, "settings.json"); private val reportFile = File(context.filesDir, "spike-report.json")
    /**
     * ignoreUnknownKeys lets a stored report that has extra fields still decode.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    fun diagnosticEnvironment(): JsonObject = buildJsonObject {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        put("appVersion", packageInfo.versionName.orEmpty())
        // longVersionCode exists from API 28; older devices fall back to the deprecated int,
        // widened to Long.
        put("appVersionCode", if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong())
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("androidVersion", Build.VERSION.RELEASE)
        put("androidApi", Build.VERSION.SDK_INT)
        put("deviceLanguage", context.resources.configuration.locales[0].toLanguageTag())
        put("densityDpi", context.resources.displayMetrics.densityDpi)
        // When no WebView package is reported, both WebView keys are left out of the object.
        WebView.getCurrentWebViewPackage()?.let {
            put("webViewPackage", it.packageName)
            put("webViewVersion", it.versionName.orEmpty())
        }
    }

    suspend fun recordDiagnostic(job: JobRecord, environment: JsonObject, event: JsonObject): File =
        diagnosticMutex.withLock {
            withContext(Dispatchers.IO) {
                val file = JobDiagnostics.file(diagnosticDirectory, job.id)
                // Reads the events already stored in the job file, appends the new event, and
                // rewrites the whole report with the current job and environment.
                JobDiagnostics.write(file, JobDiagnostics.report(job, environment, JobDiagnostics.events(file) + event))
                file
            }
        }

    suspend fun exportDiagnostic(job: JobRecord, environment: JsonObject): File =
        diagnosticMutex.withLock {
            withContext(Dispatchers.IO) {
                val file = JobDiagnostics.file(diagnosticDirectory, job.id)
                // Rewrites the log with fresh job and environment data but no new event, so the
                // exported copy reflects the current state.
                JobDiagnostics.write(file, JobDiagnostics.report(job, environment, JobDiagnostics.events(file)))
                val exportDirectory = File(diagnosticDirectory, "exports/${job.id}").apply { mkdirs() }
                // Keep only the four newest exports before adding a new one
                exportDirectory.listFiles()?.sortedByDescending { it.lastModified() }?.drop(4)?.forEach { it.delete() }
                // Pruning happens before this file is added, so the folder ends with at most five
                // files. The nanoTime part keeps names distinct, which matters because copyTo with
                // overwrite false throws on a clash.
                File(exportDirectory, "promptline-${job.id}-${System.nanoTime()}-log.json").also {
                    file.copyTo(it, overwrite = false)
                }
            }
        }

    suspend fun importBase64(value: JsonObject): String = withContext(Dispatchers.IO) {
        // Drops a data-URL prefix up to the first comma. Without a comma, substringAfter returns
        // the whole string.
        val data = value.string("data").substringAfter(',')
        // Cheap check before decoding: 28,000,000 base64 chars decode to at most 21,000,000 bytes.
        // The exact 20 MB limit is enforced on the decoded size below.
        require(data.length <= 28_000_000) { "Attachment exceeds 20 MB" }
        val rawName = value.string("name", "attachment.bin").substringAfterLast('/').substringAfterLast('\\')
        // Example: "my photo (1).png" becomes "my_photo__1_.png"; the result is cut to 100
        // characters.
        val safeName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(100)
        val bytes = Base64.decode(data, Base64.DEFAULT)
        require(bytes.size <= 20 * 1024 * 1024) { "Attachment exceeds 20 MB" }
        // The UUID prefix keeps uploads with the same name apart. The caller receives the absolute
        // path string.
        File(context.filesDir, "attachments/${UUID.randomUUID()}-$safeName").apply {
            parentFile!!.mkdirs(); writeBytes(bytes)
        }.path
    }

    fun resultDirectory(id: String) =
        File(context.filesDir, "results/${id.also { require(it.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid job ID" } }}")

    suspend fun copyJobInputs(id: String, paths: List<String>): List<String> = withContext(Dispatchers.IO) {
        require(id.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid job ID" }
        val directory = File(context.filesDir, "uploads/$id").apply { mkdirs() }
        try {
            paths.mapIndexed { index, path ->
                val source = File(path).canonicalFile
                require(source.exists() && source.isFile && source.length() <= 20 * 1024 * 1024) {
                    "Attachment is missing or exceeds 20 MB"
                }
                // Path.startsWith compares whole name elements, so a sibling folder such as
                // "files2" does not match.
                require(source.toPath().startsWith(context.filesDir.canonicalFile.toPath())) {
                    "Import attachments through the picker or share sheet"
                }
                // The index prefix keeps inputs with the same name apart, e.g. two "a.png" become
                // "0-a.png" and "1-a.png".
                File(directory, "$index-${source.name}").also { source.copyTo(it, overwrite = true) }.path
            }
        } catch (exception: Exception) {
            // Any failure removes the whole upload folder, including files copied there by earlier
            // calls for this ID.
            directory.deleteRecursively()
            throw exception
        }
    }

    fun purgeJob(id: String) {
        require(id.matches(Regex("[A-Za-z0-9_-]+")))
        resultDirectory(id).deleteRecursively()
        File(context.filesDir, "uploads/$id").deleteRecursively()
        JobDiagnostics.file(diagnosticDirectory, id).delete()
        File(diagnosticDirectory, "exports/$id").deleteRecursively()
    }

    /**
     * A saved settings file takes priority over the bundled asset.
     */
    fun settings(): Settings = Settings.parse(
        if (settingsFile.exists()) settingsFile.readText() else context.assets.open("settings.json").bufferedReader().use { it.readText() }
    )

    /**
     * Parsing first means invalid text throws before anything is written, and the file stores the
     * normalized settings.text().
     */
    suspend fun saveSettings(text: String): Settings { val settings = Settings.parse(text); withContext(Dispatchers.IO) { settingsFile.atomicWrite(settings.text()) }; return settings }

    fun report(): SpikeReport {
        // A missing or undecodable report falls back to a default SpikeReport.
        val stored = runCatching { json.decodeFromString<SpikeReport>(reportFile.readText()) }.getOrElse { SpikeReport() }
        val device = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val webView = WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" } ?: "Unknown"
        // Device and WebView strings are recomputed on every load. Runs still marked "Running" are
        // returned as "Interrupted", but the file is unchanged until saveReport is called.
        return stored.copy(device = device, webViewVersion = webView, runs = stored.runs.map { record ->
            if (record.status == "Running") record.copy(status = "Interrupted", error = "Process ended; no automatic re-send. Inspect the chat before starting another run.") else record
        })
    }

    suspend fun saveReport(report: SpikeReport) = withContext(Dispatchers.IO) { reportFile.atomicWrite(json.encodeToString(report)) }
    fun reportText(report: SpikeReport) = json.encodeToString(report)

    /**
     * The authority is the package name plus ".files".
     */
    fun uri(file: File) = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    fun resultFile(path: String): File {
        val file = File(path).canonicalFile
        // Only canonical paths inside filesDir/results are accepted.
        require(file.toPath().startsWith(File(context.filesDir, "results").canonicalFile.toPath())) { "Invalid result path" }
        return file
    }
    suspend fun copyImage(uri: Uri): File = withContext(Dispatchers.IO) {
        // A null MIME type becomes empty and is rejected.
        val mime = context.contentResolver.getType(uri).orEmpty(); require(mime.startsWith("image/")) { "Not an image" }
        copyAttachment(uri)
    }

    suspend fun copyAttachment(uri: Uri): File = withContext(Dispatchers.IO) {
        // A missing cursor or empty result yields "image". A null name in the row becomes empty
        // and later turns into "attachment".
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else null } ?: "image"
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        val folder = File(context.filesDir, "attachments").apply { mkdirs() }
        val safeName = name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9._-]"), "_").take(100)
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        // An extension is added only when the name has no dot, e.g. "scan" with image/jpeg becomes
        // "scan.jpg".
        val filename = safeName.ifBlank { "attachment" }.let { if ('.' in it) it else "$it.$extension" }
        val target = File(folder, "${UUID.randomUUID()}-$filename")
        try {
            val input = context.contentResolver.openInputStream(uri) ?: error("Could not read $name")
            input.use { stream -> target.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var total = 0L
                while (true) { val read = stream.read(buffer); if (read < 0) break
                    // The size is counted while streaming because it is not known in advance. The
                    // copy aborts as soon as it passes 20 MB.
                    total += read; require(total <= 20 * 1024 * 1024) { "Each attachment must be at most 20 MB" }; output.write(buffer, 0, read) }
            } }
            // Reject images whose bounds cannot be decoded
            if (mimeType.startsWith("image/")) require(BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(target.path, it) }.run { outWidth > 0 && outHeight > 0 }) { "$name is not a supported image" }
            target
        } catch (exception: Exception) {
            // Removes the partial or rejected copy before rethrowing.
            target.delete()
            throw exception
        }
    }


    /**
     * AtomicFile writes to a side file and replaces the target only in finishWrite. On failure,
     * failWrite discards the side file so the old content stays.
     */
    private fun File.atomicWrite(text: String) { val atomic = AtomicFile(this); val stream = atomic.startWrite(); try { stream.write(text.toByteArray()); atomic.finishWrite(stream) } catch (e: Exception) { atomic.failWrite(stream); throw e } }
}
