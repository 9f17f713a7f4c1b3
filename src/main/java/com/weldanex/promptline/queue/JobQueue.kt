/*
 * Runs a persistent job queue. start recovers stored jobs and begins two loops: one that drains
 * queued storage writes in order and one that calls pump every 500 ms. pump gives each eligible
 * job a browser tab and a coroutine that runs it. Each run holds the shared input mutex only until
 * the runner confirms the send, so one job prepares input at a time while others keep generating.
 * The in-memory jobs flow changes at once and storage follows through the writes channel, so start
 * must finish before add, which checks ready.
 */
package com.weldanex.promptline.queue

import android.util.Log
import com.weldanex.promptline.automation.Runner
import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.JobResult
import com.weldanex.promptline.data.JobStore
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.Settings
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JobQueue(
    private val scope: CoroutineScope,
    internal val settings: () -> Settings,
    internal val store: JobStore,
    internal val repository: Repository,
    internal val browser: BrowserHost,
    internal val requestInput: (String?) -> Unit,
    internal val changed: () -> Unit,
    internal val completed: (JobRecord) -> Unit,
    internal val notice: (String) -> Unit,
    private val enabled: () -> Boolean = { true },
) {
    // Read by pump, which passes it to QueuePolicy.eligible and mirrors it into sleepingUntil
    // while it lies in the future.
    internal var nextAt = 0L
    val jobs = MutableStateFlow<List<JobRecord>>(emptyList())
    // Maps a chat key to the last conversation URL, so run can reopen that chat for later jobs
    // with the same key.
    val sessions = MutableStateFlow<Map<String, String>>(emptyMap())
    val paused = MutableStateFlow(false)
    val ready = MutableStateFlow(false)
    val sleepingUntil = MutableStateFlow(0L)
    // A job id present here is skipped by pump and reachable by cancel; presence also decides
    // whether remove purges files at once.
    internal val workers = mutableMapOf<String, Job>()
    internal val input = Mutex()
    // Unlimited capacity lets non-suspending callers use trySend. A single loop started in start
    // runs the writes one at a time in send order.
    internal val writes = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val throttle = SendThrottle({ settings().queue.throttleMs })
    // Lazy, so the repository builds the environment once, on the first diagnostic or export.
    private val diagnosticEnvironment by lazy { repository.diagnosticEnvironment() }

    internal fun diagnose(id: String, stage: String) {
        diagnose(id, buildJsonObject { put("stage", stage) })
    }

    // The map on the right of plus wins, so "at" and "jobAttempt" replace any keys of the same
    // name in details. Nothing is recorded for an id that is no longer in jobs.
    private fun diagnose(id: String, details: JsonObject) {
        val job = get(id) ?: return
        val event = JsonObject(
            details + mapOf(
                "at" to JsonPrimitive(System.currentTimeMillis()),
                "jobAttempt" to JsonPrimitive(job.attempts),
            )
        )
        val environment = diagnosticEnvironment
        // Failures are caught inside the write, so a failed diagnostic is only logged and does not
        // reach the drain loop's handler that pauses the queue.
        writes.trySend {
            try {
                repository.recordDiagnostic(job, environment, event)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PromptlineDiagnostics", "Could not save diagnostic event", e)
            }
        }
    }

    suspend fun exportDiagnostics(id: String): File {
        // Wait until every pending write has been stored before exporting.
        val flushed = CompletableDeferred<Unit>()
        writes.send { flushed.complete(Unit) }
        // The marker completes only after every earlier write has run. If the drain loop is not
        // running, this throws TimeoutCancellationException after 5 s.
        withTimeout(5_000) { flushed.await() }
        val job = get(id) ?: error("Job was removed")
        return repository.exportDiagnostic(job, diagnosticEnvironment)
    }

    suspend fun start() {
        // Stored records are saved back directly because the drain loop has not started yet.
        val recovered = store.load()
            .map(QueuePolicy::recover)
            .map { job ->
                if (job.status == "queued" && job.provider !in settings().providers) job.copy(
                    status = "failed", finishedAt = System.currentTimeMillis(),
                    phase = "Provider removed", error = "Provider is missing from settings"
                ) else job
            }
        recovered.forEach { store.save(it) }
        jobs.value = recovered
        sessions.value = store.sessions()
        // Any failed write pauses the queue and posts a notice, but the loop keeps draining later
        // writes. Cancellation is rethrown so the loop ends with the scope.
        scope.launch { for (write in writes) try { write() } catch (e: Exception) { if (e is CancellationException) throw e
                paused.value = true; notice("Queue storage failed: ${e.message}") } }
        ready.value = true
        scope.launch { while (isActive) { pump(); delay(500) } }
    }

    suspend fun add(value: JobInput): JobRecord {
        // Throws IllegalStateException before start finishes; the require checks below throw
        // IllegalArgumentException.
        check(ready.value) { "Queue is still loading" }
        val current = settings()
        require(value.provider in current.providers) { "Unknown provider: ${value.provider}" }
        // A sketch counts only when it has strokes; a null sketch compares null == true, which is
        // false.
        require(value.prompt.isNotBlank() || value.images.isNotEmpty() || value.sketch?.strokes?.isNotEmpty() == true) { "Prompt, attachments or sketch required" }
        require(value.prompt.length <= 250_000 && value.images.size <= Runner.MAX_FILES) { "Job is too large" }
        require(value.timeoutMs in 0..3_600_000L) { "Timeout must be 0–3600000 ms" }
        // The job's profile falls back to the provider's configured profile and must be 0..9 in
        // either case.
        val profile = value.profile ?: current.provider(value.provider).profile
        require(profile in 0..9) { "Google account must be 0–9" }
        if (value.chatUrl.isNotBlank()) {
            val url = URI(value.chatUrl)
            // The conversation host must equal the host of the provider URL for this profile. A
            // URL that does not parse throws from the URI constructor, not from require.
            require(url.scheme == "https" && url.host == URI(current.provider(value.provider).url(profile)).host && url.userInfo == null) {
                "Conversation must belong to the selected provider"
            }
        }
        if (value.callbackUrl.isNotBlank()) require(URI(value.callbackUrl).scheme in listOf("http", "https")) {
            "Callback must be HTTP or HTTPS"
        }
        // Each stroke may hold up to 10,000 points, each exactly [x, y] within 0..1. For example
        // [0.5, 1.2] is rejected, and so is NaN, which is not finite.
        value.sketch?.strokes.orEmpty().forEach { stroke ->
            require(stroke.points.size <= 10_000 && stroke.points.all { point ->
                point.size == 2 && point.all { it.isFinite() && it in 0f..1f }
            }) { "Sketch points must be normalized x/y coordinates" }
        }
        val id = UUID.randomUUID().toString()
        // Inputs are copied under the new id first, so the record points at the copies rather than
        // the caller's paths.
        val images = repository.copyJobInputs(id, value.images)
        val record = JobRecord.from(value.copy(images = images), id, profile)
        // Saved directly and awaited, so the returned record is already stored.
        store.save(record)
        jobs.value = jobs.value + record
        changed()
        return record
    }

    fun get(id: String): JobRecord? = jobs.value.firstOrNull { it.id == id }
    fun pause(value: Boolean) { paused.value = value; changed() }

    suspend fun shutdown() {
        pause(true)
        // Pausing first stops pump from starting new workers while the current ones are cancelled
        // and joined.
        workers.values.toList().also { it.forEach(Job::cancel) }.joinAll()
        // Without ready the drain loop never started, and the flush would only time out.
        if (!ready.value) return
        val flushed = CompletableDeferred<Unit>()
        writes.send { flushed.complete(Unit) }
        withTimeout(5_000) { flushed.await() }
    }

    fun cancel(id: String): JobRecord? {
        val job = get(id) ?: return null
        // A running job is only signalled here; run's catch block marks it cancelled later, so the
        // returned record may still read running.
        if (job.status == "queued") update(id) { it.copy(status = "cancelled", finishedAt = System.currentTimeMillis(), phase = "Cancelled") }
        else if (job.status == "running") workers[id]?.cancel()
        return get(id)
    }

    // Active jobs are returned unchanged.
    fun retry(id: String): JobRecord? = get(id)?.also { job ->
        if (!job.active) update(id) { it.retry() }
    }?.let { get(id) }

    fun keep(id: String, value: Boolean) = update(id) { it.copy(keepTab = value) }.let { get(id) }

    fun remove(id: String): Boolean {
        if (get(id) == null) return false
        // cancel runs before the record is dropped so a queued job's cancellation goes through
        // update while it still exists.
        cancel(id); jobs.value = jobs.value.filterNot { it.id == id }
        writes.trySend { store.delete(id) }; if (id !in workers) repository.purgeJob(id)
        // Closes automatic, idle tabs whose last job was this one.
        browser.tabs.value.filter { !it.manual.value && it.jobId.value == null && it.lastJobId == id }.forEach(browser::close)
        changed(); return true
    }

    fun clearFinished() { jobs.value.filterNot { it.active }.map { it.id }.forEach(::remove) }

    fun forget(provider: String, name: String) {
        val exact = "$provider:$name"
        // A key matches "provider:name" or "provider:X:name". With provider p and name n: "p:n"
        // matches, "p:2:n" gives "2:n" then "n" and matches, and "p:2:x:n" leaves "x:n" and does
        // not.
        val keys = sessions.value.keys.filter { it == exact || (it.startsWith("$provider:") && it.substringAfter(':').substringAfter(':') == name) }
        sessions.value = sessions.value - keys.toSet()
        keys.forEach { key -> writes.trySend { store.forget(key) } }
    }

    suspend fun wait(id: String, timeout: Long): JobRecord? {
        // Polls every 200 ms. It returns the record as it stands when the timeout ends, or null if
        // the job was removed.
        withTimeoutOrNull(timeout) { while (get(id)?.active == true) delay(200) }
        return get(id)
    }

    // Memory and listeners change immediately, and the save is queued. An unknown id is ignored.
    fun update(id: String, transform: (JobRecord) -> JobRecord) {
        val current = get(id) ?: return
        val next = transform(current)
        jobs.value = jobs.value.map { if (it.id == id) next else it }
        writes.trySend { store.save(next) }
        changed()
    }

    internal fun log(id: String, text: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Uses the device's default time zone and keeps only the newest 300 lines.
        update(id) { it.copy(log = (it.log + "$stamp $text").takeLast(300)) }
    }

    private fun pump() {
        // sleepingUntil is refreshed only when the queue may run.
        if (!ready.value || paused.value || !enabled()) return
        val now = System.currentTimeMillis()
        sleepingUntil.value = nextAt.takeIf { it > now } ?: 0L
        for (job in jobs.value) {
            if (job.id in workers || !QueuePolicy.eligible(job, jobs.value, settings(), System.currentTimeMillis(), nextAt)) continue
            // Tabs are reread for each job, so a tab claimed earlier in this pass is no longer
            // free.
            val managed = browser.tabs.value.filter { !it.manual.value && it.parentId == null }
            val free = managed.filter { it.jobId.value == null }
            // At the tab limit a free tab is replaced; without one the job waits.
            val tab = free.firstOrNull { it.provider == job.provider && it.account == job.profile } ?: run {
                // Example with maxTabs 3: three managed tabs with one idle tab for another
                // provider means that tab is closed and replaced. If all three are busy, the job
                // is skipped until a later pass.
                if (managed.size >= settings().queue.maxTabs) free.firstOrNull()?.let { oldest ->
                    browser.close(oldest)
                    browser.newTab(job.provider, job.profile, manual = false)
                } else browser.newTab(job.provider, job.profile, manual = false)
            } ?: continue
            tab.jobId.value = job.id
            // attempts counts claims, so it rises before any input happens.
            update(job.id) { it.copy(status = "running", attempts = it.attempts + 1, startedAt = System.currentTimeMillis(), tabId = tab.id, phase = "Waiting for input", error = null) }
            // Lazy start puts the Job into workers before its body runs, so cancel and remove can
            // find it from the first moment.
            workers[job.id] = scope.launch(start = CoroutineStart.LAZY) { run(job.id, tab) }
            workers.getValue(job.id).start()
        }
    }

    private suspend fun run(id: String, tab: BrowserTab) {
        // Set while this job holds the shared input lock; released once the send is confirmed.
        var holdsInput = false
        try {
            // The flag is set right after locking so finally knows whether the lock still has to
            // be released.
            input.lock(id); holdsInput = true
            browser.beginInput(tab); requestInput(tab.id)
            log(id, "Preparing the job in its automation window")
            browser.awaitInput(tab)
            // A job removed while waiting for input is handled as a cancellation.
            val active = get(id) ?: throw CancellationException()
            diagnose(id, "run_started")
            val selected = settings().provider(active.provider)
            val key = QueuePolicy.chatKey(active, selected)
            // The target is the explicit chatUrl first, then the stored session for the key, then
            // the provider's start page for the profile.
            val target = active.chatUrl.ifBlank { key?.let { sessions.value[it] }.orEmpty() }.ifBlank {
                selected.url(active.profile)
            }
            // The tab is refreshed rather than navigated only when a specific chat was requested
            // and the tab already shows it. Otherwise it navigates and waits 1.5 s.
            val sameChat = (active.chatUrl.isNotBlank() || key?.let { sessions.value[it] } != null) &&
                QueuePolicy.stripUrl(tab.view.url.orEmpty()) == QueuePolicy.stripUrl(target)
            if (sameChat) browser.refreshAgent(tab) else { browser.open(tab, target); delay(1_500) }
            update(id) { it.copy(phase = "Preparing") }
            val resultDir = repository.resultDirectory(id)
            val runner = Runner(
                browser, tab, selected, repository, resultDir, { log(id, it) }, active,
                { throttle.run(active.provider, { log(id, it) }, it) },
                { promptFilled, attachmentsDelivered, sendEnabled -> update(id) { it.copy(promptFilled = promptFilled, attachmentsDelivered = attachmentsDelivered, sendEnabled = sendEnabled) }; diagnose(id, "draft_prepared") },
                { update(id) { it.copy(phase = "Sending", sendAttempted = true) }; diagnose(id, "send_attempted") },
                { update(id) { it.copy(sendClicked = true) }; diagnose(id, "send_click_received") },
                { diagnose(id, it) },
            ) {
                // Runs once the send is confirmed. It releases the input lock early so the next
                // job can prepare while this one generates. Clearing holdsInput keeps finally from
                // unlocking twice.
                val url = tab.view.url
                update(id) { it.copy(phase = "Generating", observedChatUrl = url.orEmpty(), sendConfirmed = true) }
                diagnose(id, "send_confirmed")
                browser.collectInBackground(tab, true); browser.finishInput(tab)
                if (holdsInput) { requestInput(null); holdsInput = false; input.unlock(id) }
            }
            val files = active.images.map(::File)
            val automation = runner.run(active.prompt, files)
            val result = JobResult(automation.text, automation.html, automation.images, automation.chatUrl, automation.dryRun, automation.submitReady)
            update(id) { it.copy(status = "done", finishedAt = System.currentTimeMillis(), phase = if (automation.dryRun) "Dry run completed" else "Completed", result = result) }
            // The session is stored only for keys that do not start with "url:" and only when the
            // result is an https URL that differs from the provider's start page.
            if (key != null && !key.startsWith("url:") && result.chatUrl.startsWith("https://") &&
                QueuePolicy.stripUrl(result.chatUrl) != QueuePolicy.stripUrl(selected.url(active.profile))
            ) {
                sessions.value = sessions.value + (key to result.chatUrl); writes.trySend { store.session(key, result.chatUrl) }
            }
            log(id, "Completed · ${automation.text.length} characters · ${automation.images.size} images")
        } catch (e: CancellationException) {
            // A plain cancellation, or a timeout while this coroutine is itself cancelled, ends
            // the job as cancelled and is rethrown. A timeout inside an active coroutine becomes a
            // failure that names the current phase.
            if (e !is TimeoutCancellationException || !currentCoroutineContext().isActive) {
                update(id) { it.copy(
                    status = "cancelled", finishedAt = System.currentTimeMillis(), phase = "Cancelled",
                    error = "Cancelled locally. The provider may still finish in its tab.",
                ) }
                throw e
            }
            failJob(id, tab, IllegalStateException("Timed out during ${get(id)?.phase ?: "automation"}: ${e.message}", e))
        } catch (e: Exception) {
            failJob(id, tab, e)
        } finally {
            // NonCancellable lets cleanup suspend after cancellation. holdsInput is still true
            // here if the send was never confirmed.
            withContext(NonCancellable) { finishJob(holdsInput, id, tab) }
        }
    }

    private fun failJob(id: String, tab: BrowserTab, error: Exception) {
        val job = get(id)
        // An error message containing "not logged", in any case, is never retried.
        val retry = job != null && QueuePolicy.retryAllowed(job, settings()) &&
            error.message.orEmpty().contains("not logged", ignoreCase = true).not()
        // A retry returns the job to queued with notBefore set, for example now + 30,000 when
        // retryDelayMs is 30,000. finishedAt stays null. The error text falls back to the
        // exception's class name.
        update(id) { it.copy(
            status = if (retry) "queued" else "failed", finishedAt = if (retry) null else System.currentTimeMillis(),
            notBefore = if (retry) System.currentTimeMillis() + settings().queue.retryDelayMs else 0,
            phase = if (retry) "Retry scheduled" else "Failed",
            observedChatUrl = tab.view.url?.takeIf { it.isNotBlank() } ?: it.observedChatUrl,
            error = error.message ?: error::class.java.simpleName,
        ) }
        log(id, (if (retry) "Retry scheduled before Send: " else "Failed: ") + error.message)
        diagnose(id, buildJsonObject {
            put("stage", "job_failed"); put("errorType", error::class.java.simpleName)
            // Keeps at most 12 frames from the app's own package, each as "Class.method:line".
            put("stackFrames", JsonArray(error.stackTrace.filter { it.className.startsWith("com.weldanex.promptline.") }.take(12).map { JsonPrimitive("${it.className}.${it.methodName}:${it.lineNumber}") }))
        })
    }

    // Saves directly and waits, bypassing the writes channel.
    internal suspend fun persist(job: JobRecord) = store.save(job)

    internal suspend fun callback(job: JobRecord) {
        if (job.callbackUrl.isBlank()) return
        // Jobs with a blank callback URL are skipped; the delivery runs on the IO dispatcher.
        withContext(Dispatchers.IO) { CallbackDelivery(this@JobQueue, job)() }
    }

}
