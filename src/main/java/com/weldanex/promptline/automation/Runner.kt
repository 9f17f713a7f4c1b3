/*
 * Drives one chat job on a provider's web page in an embedded browser tab, from waiting for a
 * signed-in composer to returning the reply text, HTML, chat URL and saved image paths. Each page
 * action is a JavaScript body run through eval, with selectors, timeouts and methods read from the
 * Provider configuration and job choices from the optional JobRecord. prepareAndRun fixes the
 * order: model, thinking and tool menus first, then a cleared composer, sketch, files, prompt, a
 * baseline snapshot, Send, send confirmation and reply wait. The tab's automationIssue field is
 * shared state, set to "ambiguous", "missing" or "typing" on failures and cleared on success.
 */
package com.weldanex.promptline.automation

import android.net.Uri
import android.util.Base64
import android.view.KeyEvent
import android.webkit.MimeTypeMap
import com.weldanex.promptline.browser.BrowserDownloads
import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.Sketch
import com.weldanex.promptline.data.Stroke
import com.weldanex.promptline.data.string
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * send wraps the whole Send tap step and by default simply runs it; prepared receives (has prompt,
 * has files, uploads clear) just before the dry-run check; attempting, clickReceived and sent mark
 * the tap, a reported hit and a confirmed send; diagnostic receives each JSON diagnostic record.
 */
class Runner(
    private val host: BrowserHost,
    internal val tab: BrowserTab,
    internal val provider: Provider,
    private val repository: Repository,
    private val resultDir: File,
    internal val log: (String) -> Unit,
    internal val options: JobRecord? = null,
    private val send: suspend (suspend () -> Unit) -> Unit = { it() },
    private val prepared: (Boolean, Boolean, Boolean) -> Unit = { _, _, _ -> },
    private val attempting: () -> Unit = {},
    private val clickReceived: () -> Unit = {},
    private val diagnostic: (JsonObject) -> Unit = {},
    private val sent: () -> Unit,
) {
    // Counts recoverPage calls for the life of this instance; it is only ever incremented, so the
    // limit of five recoveries covers every recovery this Runner performs.
    private var pageRecoveries = 0

    // Passes text through BrowserHost.quote before it is spliced into a script; selectors, labels
    // and the prompt are embedded this way, while JSON values such as provider.selectors, level
    // arrays and file payloads are inlined as they are.
    internal fun q(text: String): String = BrowserHost.quote(text)

    // Runs a JavaScript function body in this tab through the host and returns its JSON result;
    // the scripts here end in return statements for that reason, and a thrown script error
    // surfaces as an exception from this call.
    internal suspend fun eval(body: String): JsonElement = host.eval(tab, body)

    private suspend fun exists(selector: String): Boolean {
        // A blank selector counts as absent without a page round trip, so an unconfigured selector
        // such as an empty loggedOut selector reads as "not shown".
        if (selector.isBlank()) return false
        val script =
            "return !!k.one(${q(selector)},{visible:true});"
        return eval(script).jsonPrimitive.boolean
    }

    // Asks the page controls script which element opens the named menu, passing the provider key,
    // menu name, composer selector and configured selector. An "error" key marks the match as
    // ambiguous and a missing or false "found" marks it as missing; both set automationIssue
    // before throwing, and selectThinking and pickMenu read that value afterwards. On success it
    // returns the selector the script reports.
    private suspend fun menuOpener(configured: String, what: String): String {
        val script =
            "return window.__promptlineControls.opener(${q(provider.key)},${q(what)},${q(provider.selector("input"))},${q(configured)});"
        val result = eval(script).jsonObject
        result["error"]?.let {
            tab.automationIssue.value = "ambiguous"
            error(it.jsonPrimitive.content)
        }
        if (result["found"]?.jsonPrimitive?.boolean != true) {
            tab.automationIssue.value = "missing"
            // The page language read in prepareAndRun goes into this message; a blank value is
            // shown as "unknown".
            error("Cannot identify $what menu button; website language ${tab.pageLanguage.value.ifBlank { "unknown" }}. Share the job log.")
        }
        log("$what menu button: ${result["method"]?.jsonPrimitive?.content}")
        return result["selector"]!!.jsonPrimitive.content
    }

    // Like menuOpener but it only throws on an "error" key; a result without a match is returned
    // as is for the caller to inspect.
    internal suspend fun menuItem(items: String, label: String, what: String): JsonObject {
        val script =
            "return window.__promptlineControls.item(${q(provider.key)},${q(what)},${q(label)},${q(items)});"
        val result = eval(script).jsonObject
        result["error"]?.let {
            tab.automationIssue.value = "ambiguous"
            error(it.jsonPrimitive.content)
        }
        return result
    }

    // With click method "mouse" the selector goes to host.tap and returns at once. Otherwise the
    // script picks among visible enabled matches: an element whose whitespace-collapsed label or
    // first innerText line equals the lowercased text, then one whose label contains it, or the
    // first element when text is empty. For text "Chat", a button labelled "Chat" wins over one
    // labelled "Chat history" even if that one comes first. A DOM click is followed by a 350 ms
    // pause.
    private suspend fun click(selector: String, text: String = "") {
        // The value is null when the provider has no click object; only "mouse" leaves the DOM
        // path.
        val method = (provider.raw["click"] as? JsonObject)?.string("method", "dom")
        if (method == "mouse") {
            host.tap(tab, selector, text)
            return
        }
        val script =
            "const elements=k.all(${q(selector)},{visible:true}).filter(e=>!k.disabled(e));const label=${q(text.lowercase())};const norm=e=>k.label(e).replace(/\\s+/g,' ').trim().toLowerCase();const exact=elements.find(e=>norm(e)===label||(e.innerText||'').split('\\n')[0].trim().toLowerCase()===label);const el=label?(exact||elements.find(e=>norm(e).includes(label))):elements[0];if(!el)throw new Error('No enabled element');k.domClick(el);return true;"
        eval(script)
        delay(350)
    }

    // Polls test every 260 ms until it returns true. The coroutine timeout is turned into an
    // IllegalStateException naming the description, because callers rethrow CancellationException
    // and would otherwise treat a plain timeout as job cancellation. An exception from test ends
    // the wait at once without further polling.
    private suspend fun waitFor(description: String, timeout: Long, test: suspend () -> Boolean) {
        try {
            withTimeout(timeout) {
                while (!test()) delay(260)
            }
        } catch (_: TimeoutCancellationException) {
            error("Timed out waiting for $description")
        }
    }

    // Builds one diagnostic record with the page menu snapshot, the click method, the selectors
    // (cut to 1024 characters), the requested label (cut to 160) and the native view's size,
    // scale, attachment, visibility, focus and display id. The page probe gets 1.5 s: a timeout
    // gives "Probe timed out", a script failure gives probeError, and cancellation is rethrown so
    // a diagnostic never swallows job cancellation.
    private suspend fun diagnose(
        stage: String,
        button: String = "",
        items: String = "",
        requestedLabel: String = "",
        attempt: Int = 0,
        failure: String = "",
    ) {
        val snapshot = try {
            withTimeoutOrNull(1_500) {
                eval(MenuDiagnostics.script(provider.selector("input"), button, items))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            buildJsonObject {
                put("probeError", error.message.orEmpty().take(160))
            }
        }
        val clickMethod = (provider.raw["click"] as? JsonObject)
            ?.string("method", "dom") ?: "dom"
        diagnostic(buildJsonObject {
            put("stage", stage)
            put("attempt", attempt)
            put("requestedLabel", requestedLabel.take(160))
            put("clickMethod", clickMethod)
            put("buttonSelector", button.take(1024))
            put("itemSelector", items.take(1024))
            if (failure.isNotBlank()) put("error", failure.take(1024))
            put("nativeView", buildJsonObject {
                put("width", tab.view.width)
                put("height", tab.view.height)
                put("scale", tab.scale)
                put("attached", tab.view.isAttachedToWindow)
                put("shown", tab.view.isShown)
                put("windowFocus", tab.view.hasWindowFocus())
                put("displayId", tab.view.display?.displayId ?: -1)
            })
            put("snapshot", snapshot ?: buildJsonObject { put("probeError", "Probe timed out") })
        })
    }

    // Requires the tab's host to equal the host of the provider URL, then the Gemini account
    // index, then a hidden logged-out marker and a visible composer. The index comes from a
    // leading /u/N path segment and defaults to 0: path /u/2/app passes with profile 2, while path
    // /app fails with profile 1.
    suspend fun loggedIn(): Boolean {
        val currentHost = Uri.parse(tab.view.url.orEmpty()).host
        val expectedHost = Uri.parse(provider.url()).host
        // A job's profile takes precedence over the tab's account.
        val wantedProfile = options?.profile ?: tab.account
        val path = Uri.parse(tab.view.url.orEmpty()).path.orEmpty()
        // The lookahead needs a slash or the end of the path after the digits, so /u/12x does not
        // match and yields account 0.
        val account = Regex("^/u/(\\d+)(?=/|$)").find(path)?.groupValues?.get(1)?.toInt() ?: 0
        if (currentHost != expectedHost) return false
        if (provider.key == "gemini" && account != wantedProfile) return false
        return !exists(provider.selector("loggedOut")) && exists(provider.selector("input"))
    }

    companion object {
        /**
         * Upper bound on attachments per job, enforced by prepareAndRun before any page work.
         */
        const val MAX_FILES = 20
    }

    // Public entry point; all work happens in prepareAndRun.
    suspend fun run(prompt: String, files: List<File>): AutomationResult = prepareAndRun(prompt, files)

    /** Prepares the composer, sends the prompt and files, and collects the reply. */
    private suspend fun prepareAndRun(prompt: String, files: List<File>): AutomationResult {
        // A job passes if it has a non-blank prompt, at least one file, or a sketch with at least
        // one stroke; a null sketch yields null, which is not equal to false, so it does not
        // count.
        require(prompt.isNotBlank() || files.isNotEmpty() || options?.sketch?.strokes?.isEmpty() == false) {
            "Enter a prompt or attach a file"
        }
        // With more than MAX_FILES files the job fails here, before the page is touched.
        require(files.size <= MAX_FILES) { "At most twenty attachments per job" }

        // A missing composer is reported as a login problem only when the logged-out marker is visible.
        try {
            // readyMs defaults to 60 s; each poll runs loggedIn, which also checks the Gemini
            // account index.
            waitFor("logged-in composer (open Browser to sign in)", provider.timeout("readyMs", 60_000)) {
                loggedIn()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // This check runs after the wait has already failed, so a logged-out page is reported
            // as a sign-in problem and any other cause keeps the original timeout message.
            if (exists(provider.selector("loggedOut"))) {
                throw IllegalStateException("${provider.name}: not logged in; sign in, then Retry")
            }
            throw error
        }
        log("Logged-in composer found")
        // A previous job's issue is cleared once the composer is confirmed.
        tab.automationIssue.value = ""
        // Stored on the tab so menuOpener can name the site language when a menu button cannot be
        // found.
        val pageLanguage = eval("return document.documentElement.lang || navigator.language || ''; ")
            .jsonPrimitive.content
        tab.pageLanguage.value = pageLanguage
        // Records the + menu state while the composer is ready, before any menu is touched.
        diagnose(
            "composer_ready",
            provider.selector("plusButton"),
            provider.selector("plusMenuItem"),
        )
        // Keyboard suppression stays on through drafting and Send and is switched off only after
        // send confirmation.
        eval("return k.suppressKeyboard(true);")
        host.hideKeyboard(tab)
        val dismiss = provider.selector("dismiss").takeIf(String::isNotBlank)
        if (dismiss != null) {
            // Every visible match of the dismiss selector is clicked in one pass; an empty match
            // list is not an error.
            eval("for(const button of k.all(${q(dismiss)},{visible:true}))k.domClick(button);return true;")
        }
        // Switch ChatGPT's composer from Work mode back to Chat mode.
        if (provider.key == "chatgpt") {
            // A blank or missing modes selector falls back to buttons inside the "Composer mode"
            // group.
            val group = (provider.raw["modes"] as? JsonObject)?.string("selector")?.takeIf(String::isNotBlank)
                ?: "[role=group][aria-label=\"Composer mode\"] button"
            // True only if a pressed button in the group carries exactly the label "Work".
            val work = eval(
                "return k.all(${q(group)},{visible:true}).some(e=>e.getAttribute('aria-pressed')==='true' && k.label(e).trim()==='Work');"
            ).jsonPrimitive.boolean
            if (work) {
                click(group, "Chat")
                log("Switched composer to Chat mode")
            }
        }

        // A chosen model or thinking level must apply; a provider default that fails is only logged.
        listOf("model", "thinking").forEach { key ->
            val selected = when (key) {
                "model" -> options?.model
                else -> options?.thinking
            }.orEmpty()
            // A key with no JSON object configuration is skipped even if the job asked for a
            // value.
            val configuration = provider.raw[key] as? JsonObject ?: return@forEach
            // The job's choice wins over the provider default. If the job names a model and
            // selection fails, the job fails; if only the default was used, the failure is logged
            // and drafting continues.
            val value = selected.ifBlank { configuration.string("default") }
            if (value.isBlank()) return@forEach
            try {
                if (key == "thinking") selectThinking(configuration, value)
                else pickMenu(
                    chipSel = configuration.string("buttonSelector"),
                    itemSel = configuration.string("itemSelector"),
                    name = value,
                    what = key
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (selected.isNotBlank()) throw error
                // Clears the "missing" or "ambiguous" issue that the failed default selection left
                // on the tab.
                tab.automationIssue.value = ""
                log("Default $key not applied: ${error.message}")
            }
        }
        // A named tool is picked from the composer's + menu.
        options?.tool?.takeIf(String::isNotBlank)?.let { tool ->
            pickMenu(
                chipSel = provider.selector("plusButton"),
                itemSel = provider.selector("plusMenuItem"),
                name = tool,
                what = "tool",
            )
        }

        // Start from an empty composer.
        eval(
            "const el=k.one(${q(provider.selector("input"))},{visible:true}); " +
                "if (!k.clear(el)) throw new Error('Could not clear the composer'); return true;"
        )
        // The job's sketch goes in before the files and the prompt.
        options?.sketch?.let { attachSketch(it) }
        // attach may go through the page's + menu and the native file chooser, so it runs after
        // any tool was picked from that same menu.
        if (files.isNotEmpty()) attach(files)
        if (prompt.isNotBlank()) type(prompt)
        // Baseline taken after the draft is complete but before Send; its count and errors fields
        // feed the send-started check, send confirmation, waitResponse and checkResponse.
        val before = snapshot()
        // Counted without a visibility filter, so hidden user turns are part of the baseline too.
        val userMessagesBefore = eval(
            "return k.all(${q(provider.selector("userMessage"))}).length;"
        ).jsonPrimitive.int
        // Ready means a visible, enabled Send button and no visible upload indicator. A dry run
        // caps the wait at the smaller of 60 s and uploadMs; for example uploadMs 120,000 gives
        // 60,000.
        val uploadsClear = try {
            waitFor(
                "upload completion and enabled Send",
                if (options?.dryRun == true) minOf(60_000L, provider.timeout("uploadMs", 120_000)) else provider.timeout("uploadMs", 120_000)
            ) {
                val button = q(provider.selector("submit"))
                val uploading = q(provider.selector("uploading"))
                eval(
                    "const b=k.one($button,{visible:true}); " +
                        "return !!b && !k.disabled(b) && !k.one($uploading,{visible:true});"
                ).jsonPrimitive.boolean
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only a dry run survives a timeout here; uploadsClear becomes false and is returned
            // as submitReady.
            if (options?.dryRun != true) throw error
            false
        }
        // The draft is compared only when uploads cleared; both sides have whitespace runs
        // collapsed and ends trimmed, so a changed line break alone still matches.
        if (prompt.isNotBlank() && uploadsClear) {
            val draftMatches = eval(
                "return k.textOf(k.one('[data-promptline-editor]',{visible:true}))" +
                    ".replace(/\\s+/g,' ').trim() === ${q(prompt)}.replace(/\\s+/g,' ').trim();"
            ).jsonPrimitive.boolean
            if (!draftMatches) {
                tab.automationIssue.value = "typing"
                typingDiagnostic("typing_changed_before_send", "verification")
                throw IllegalStateException("Prompt changed before Send; draft preserved")
            }
        }
        // For ChatGPT with files, chooserDelivered must have been set while attach ran; attach
        // resets it to false before opening the chooser.
        if (files.isNotEmpty() && provider.key == "chatgpt") {
            if (!tab.chooserDelivered) {
                throw IllegalStateException("Attachment selection did not reach the composer")
            }
            log("Attachment chooser delivered ${files.size} file(s); upload indicator clear")
        }
        // Called for dry runs as well as real sends, with uploadsClear possibly false on a dry
        // run.
        prepared(prompt.isNotBlank(), files.isNotEmpty(), uploadsClear)
        if (options?.dryRun == true) {
            log("Dry run: stopped before Send")
            // A dry run clears the draft so nothing is left behind to be sent later.
            eval(
                "return k.clear(k.one('[data-promptline-editor]',{visible:true})" +
                    "||k.one(${q(provider.selector("input"))},{visible:true}));"
            )
            // Dry runs return no text or images and the current page URL, with submitReady telling
            // whether Send became enabled in time.
            return AutomationResult(
                "",
                emptyList(),
                tab.view.url.orEmpty(),
                dryRun = true,
                submitReady = uploadsClear
            )
        }
        // Logged after the upload wait, the draft check and the chooser check have all passed.
        log("Draft verified; ${files.size} file(s) selected; Send enabled")
        send {
            log("Sending with a native touch event")
            attempting()
            // If the tap misses, check whether the send started anyway before tapping once more.
            var clickSent = host.tap(tab, provider.selector("submit"), confirmClick = true)
            if (!clickSent) {
                // The send counts as started if the composer is visible and empty, a stop button
                // is shown, or user messages or responses outnumber the baselines taken before
                // Send.
                val started = eval(
                    "const el=k.one(${q(provider.selector("input"))},{visible:true});" +
                        "return (!!el&&k.textOf(el).trim()==='')||" +
                        "!!k.one(${q(provider.selector("stop"))},{visible:true})||" +
                        "k.all(${q(provider.selector("userMessage"))}).length>$userMessagesBefore||" +
                        "k.all(${q(provider.selector("response"))}).length>${before.getValue("count").jsonPrimitive.int};"
                ).jsonPrimitive.boolean
                if (!started) {
                    log("Send tap missed the button; retrying one native tap")
                    clickSent = host.tap(tab, provider.selector("submit"), confirmClick = true)
                    if (!clickSent) {
                        // Throwing here ends the job before clickReceived, with the draft still in
                        // the composer.
                        throw IllegalStateException("Send tap did not reach the button; draft preserved")
                    }
                }
            }
            if (clickSent) {
                clickReceived()
                log("Trusted Send click reached the button")
            }
        }
        // Wait until the page shows that the message was sent.
        waitFor(
            "send confirmation (inspect the chat before retrying)",
            provider.timeout("uploadMs", 120_000)
        ) {
            // The empty-composer signal is used only when a prompt was typed; with a files-only
            // draft the composer was already empty, so that signal would confirm a send that never
            // happened.
            val hasPrompt = if (prompt.isNotBlank()) "true" else "false"
            eval(
                "const el=k.one(${q(provider.selector("input"))},{visible:true}); " +
                    "return ($hasPrompt && !!el && k.textOf(el).trim()==='') || " +
                    "!!k.one(${q(provider.selector("stop"))},{visible:true}) || " +
                    "k.all(${q(provider.selector("userMessage"))}).length > $userMessagesBefore || " +
                    "k.all(${q(provider.selector("response"))}).length > ${before.getValue("count").jsonPrimitive.int};"
            ).jsonPrimitive.boolean
        }
        // Pairs with the suppression switched on before drafting; the keyboard is hidden again
        // afterwards.
        eval("return k.suppressKeyboard(false);")
        host.hideKeyboard(tab)
        // Invoked only after the page showed the send, never on a failed or unconfirmed tap.
        sent()
        log("Send confirmed; waiting for the reply")

        val answer = waitResponse(before)
        // Compares against the error count from the pre-Send snapshot, so errors already on the
        // page before this job do not fail it.
        checkResponse(answer, before.getValue("errors").jsonPrimitive.int)
        previewCleanup()
        // Each reply image URL is saved into resultDir under image-1, image-2 and so on, in reply
        // order, and the returned paths replace the URLs in the result.
        val imagePaths = answer.getValue("images").jsonArray.map { it.jsonPrimitive.content }
            .mapIndexed { index, url ->
                log("Collecting image ${index + 1}/${answer.getValue("images").jsonArray.size}")
                BrowserDownloads(host, tab, resultDir).save(url, "image-${index + 1}", image = true).path
            }
        // html is optional in the reply object and becomes an empty string when absent.
        return AutomationResult(
            text = answer.getValue("text").jsonPrimitive.content,
            images = imagePaths,
            chatUrl = tab.view.url.orEmpty(),
            html = answer["html"]?.jsonPrimitive?.content.orEmpty()
        )
    }

    // Tries up to three times to open a menu and pick the item named name. Each attempt resolves
    // the opener again, marks the menu start, opens it by native tap or DOM click, then polls for
    // 3.5 s for an item match with a selector. An item already marked selected is left alone and
    // the menu is closed with Escape. Errors from menuOpener occur before the try, so they end the
    // call at once without a retry; failures inside the try close the menu with Escape and retry
    // after 700 ms.
    private suspend fun pickMenu(chipSel: String, itemSel: String, name: String, what: String, nativeTap: Boolean = false) {
        // Either selector blank fails at once with no page interaction.
        if (chipSel.isBlank() || itemSel.isBlank()) throw IllegalArgumentException("$what menu selectors are missing")
        log("Select $what: $name")
        repeat(3) { attempt ->
            var cs = chipSel
            // Model and thinking menus are opened through their picker button.
            if (what == "model" || what == "thinking") cs = pickerButton(cs)

            // Resolve the element that actually opens the menu.
            val attemptChipSel = menuOpener(cs, what)
            diagnose("${what}_before_open", attemptChipSel, itemSel, name, attempt + 1)
            eval("return window.__promptlineControls.beginMenu(${q(attemptChipSel)});")
            if (nativeTap) host.tap(tab, attemptChipSel) else click(attemptChipSel)
            diagnose("${what}_opened", attemptChipSel, itemSel, name, attempt + 1)
            try {
                // Holds the last poll result so the matched selector and method are available once
                // the wait ends.
                var match = JsonObject(emptyMap())
                waitFor("$what item $name by attributes or configured identity", 3500) {
                    match = eval("""
                        return window.__promptlineControls.itemMatches(${q(itemSel)}, ${q(name)}, ${q(what)});
                    """.trimIndent()) as? JsonObject ?: JsonObject(emptyMap())
                    // A non-object result is treated as an empty match, so polling continues
                    // instead of failing.
                    match["selector"] != null
                }
                log("$what item: ${match["method"]?.jsonPrimitive?.content}")
                if (match["selected"]?.jsonPrimitive?.boolean == true) {
                    // The item is already selected; just close the menu.
                    host.key(tab, KeyEvent.KEYCODE_ESCAPE)
                } else if (nativeTap) {
                    host.tap(tab, match["selector"]!!.jsonPrimitive.content)
                } else {
                    click(match["selector"]!!.jsonPrimitive.content)
                }
                tab.automationIssue.value = ""
                diagnose("${what}_selected", attemptChipSel, itemSel, name, attempt + 1)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An issue already recorded, such as "ambiguous", is kept; otherwise the failure
                // is recorded as "missing".
                if (tab.automationIssue.value.isBlank()) tab.automationIssue.value = "missing"
                diagnose("${what}_failed", attemptChipSel, itemSel, name, attempt + 1, e.message.orEmpty())
                host.key(tab, KeyEvent.KEYCODE_ESCAPE)
                // attempt counts from 0, so 2 is the third and last try and its error is rethrown.
                if (attempt == 2) throw e
                delay(700)
            }
        }
    }

    // Uses the configured picker selector when it exists. Otherwise it marks a menu button whose
    // label matches one of the provider's thinking levels and returns a selector for that button.
    private suspend fun pickerButton(configured: String): String {
        // Only ChatGPT gets a fallback search, and only when the configured selector has no
        // visible match.
        if (provider.key != "chatgpt" || exists(configured)) return configured
        // Without a levels array in the thinking configuration the configured selector is returned
        // unchanged.
        val levels = (provider.raw["thinking"] as? JsonObject)?.get("levels") as? JsonArray ?: return configured
        // Removes any previous marker first, so at most one button carries data-promptline-picker;
        // the match is a visible, enabled menu button whose trimmed label equals a level name,
        // ignoring case.
        val found = eval("""
            document.querySelectorAll('[data-promptline-picker]').forEach(e=>e.removeAttribute('data-promptline-picker'));const labels=$levels;const button=k.all('button[aria-haspopup=menu]',{visible:true}).find(e=>!k.disabled(e)&&labels.some(label=>String(label).toLowerCase()===k.label(e).trim().toLowerCase()));if(!button)return false;button.setAttribute('data-promptline-picker','true');return true;
        """.trimIndent()).jsonPrimitive.boolean
        // The fallback selector is returned only when the page marked a button; otherwise the
        // caller gets the configured selector back.
        return if (found) "button[data-promptline-picker]" else configured
    }

    // Chooses the thinking level either by stepping a slider with arrow keys or, for any other
    // mode, through pickMenu with the level name Thinking.resolve picks. An ambiguous opener fails
    // the job, while a missing opener or slider only logs and keeps the current mode.
    private suspend fun selectThinking(config: JsonObject, want: String) {
        // If the thinking control cannot be found, keep the account's current mode.
        val opener = try {
            menuOpener(pickerButton(config.string("buttonSelector")), "thinking")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Ambiguity is not tolerated; any other menuOpener failure clears the issue and
            // returns without changing anything.
            if (tab.automationIssue.value == "ambiguous") throw error
            tab.automationIssue.value = ""
            log("Thinking control unavailable; using the account's current mode (requested $want)")
            return
        }
        // The resolved opener may still have no visible match, and that is treated the same way as
        // a missing control.
        if (!exists(opener)) {
            log("Thinking control unavailable; using the account's current mode (requested $want)")
            return
        }
        // Missing levels give an empty list; both branches below index into it with the result of
        // Thinking.resolve.
        val levels = config["levels"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        when (config.string("mode")) {
            "slider" -> {
                click(opener)
                try {
                    // Polls every 500 ms for up to 5 s for a visible slider.
                    val sliderVisible = withTimeoutOrNull(5_000) {
                        while (!exists(config.string("sliderSelector"))) delay(500)
                        true
                    } ?: false
                    if (!sliderVisible) {
                        log("Thinking control unavailable; using the account's current mode (requested $want)")
                        return
                    }
                    val index = Thinking.resolve(levels, want)
                    // Last status read; a repeated status means the slider did not move.
                    var lastStatus = ""
                    // At most twelve reads and key presses. Thinking.step returns 0 when the
                    // status text shows the wanted level, a positive value for a right arrow and a
                    // negative one for a left arrow.
                    repeat(12) {
                        val slider = q(config.string("sliderSelector"))
                        val status = q(config.string("statusSelector"))
                        val levelArray = JsonArray(levels.map { JsonPrimitive(it) })
                        val pill = q(opener)
                        // The status text comes from the status element if it has any text, else
                        // from an aria-describedby description whose first comma-separated part,
                        // without a trailing period, names a known level, else from the opener's
                        // label if that is a level name; otherwise the script throws.
                        val text = eval("const slider=k.one($slider,{visible:true});const status=k.one($status,{visible:true});if(status?.textContent.trim())return status.textContent.trim();const descriptions=(slider?.getAttribute('aria-describedby')||'').split(/\\s+/).map(id=>document.getElementById(id)?.textContent.trim()||'');const labels=$levelArray;const known=text=>labels.some(label=>text.split(',')[0].trim().replace(/\\.$/,'').toLowerCase()===label.toLowerCase());const described=descriptions.find(known);if(described)return described;const pill=k.one($pill,{visible:true});const label=pill?k.label(pill).trim():'';if(known(label))return label;throw new Error('Cannot read thinking status');").jsonPrimitive.content
                        val direction = Thinking.step(levels, index, text)
                        if (direction == 0) { log("Thinking: ${levels[index]}"); return }
                        // Two equal reads in a row mean the last key press changed nothing, so the
                        // loop stops instead of pressing further.
                        if (text == lastStatus) throw IllegalStateException("Thinking slider did not move from $text")
                        lastStatus = text
                        // The slider is focused before each key press, with short pauses around
                        // the press.
                        eval("k.one($slider,{visible:true}).focus();return true;")
                        delay(200)
                        host.key(tab, if (direction > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT)
                        delay(300)
                    }
                    // Reached only after twelve presses without reaching the wanted level.
                    error("Could not select thinking level ${levels[index]}")
                } finally {
                    // Escape closes the slider panel on success, early return and failure alike.
                    host.key(tab, KeyEvent.KEYCODE_ESCAPE)
                    delay(300)
                }
            }
            else -> pickMenu(opener, config.string("itemSelector"), levels[Thinking.resolve(levels, want)], "thinking")
        }
    }

    // Types the configured trigger (default "@") into the composer, opens the sketch item (default
    // label "Sketch"), waits for the canvas, selects the pen, and redraws each stroke that has
    // points. It then presses attach and waits for the canvas to go away, plus one more second.
    private suspend fun attachSketch(sketch: Sketch) {
        if (sketch.strokes.isEmpty()) return
        // A sketch with strokes fails the job when the provider has no sketch configuration.
        val config = provider.raw["sketch"] as? JsonObject
            ?: throw IllegalStateException("Sketch is not configured for ${provider.name}")

        type(config.string("trigger", "@"))
        waitFor("sketch menu", 4_000) { exists(config.string("menuItem")) }
        click(config.string("menuItem"), text = config.string("menuItemText", "Sketch"))
        waitFor("sketch canvas", 8_000) { exists(config.string("canvas")) }

        val pen = config.string("pen")
        if (pen.isNotBlank()) click(pen)
        for (stroke in sketch.strokes.filter { it.points.isNotEmpty() }) {
            // The configured color selector is a template whose {color} placeholder takes the
            // stroke's color; a blank color or template skips the color click.
            val color = config.string("color").replace("{color}", stroke.color)
            if (stroke.color.isNotBlank() && color.isNotBlank()) {
                click(color)
                delay(60)
            }
            // Each point is a pair of fractions of the canvas size: on a canvas at left 10, top
            // 20, sized 400 by 200, the point [0.5, 0.25] becomes clientX 210 and clientY 70. The
            // first point is sent as pointerdown, the rest as pointermove, and the last again as
            // pointerup.
            val encoded = Settings.json.encodeToString(Stroke.serializer(), stroke)
            // Replays the stroke on the canvas as synthetic pointer events; points are relative to the canvas size.
            eval(
                """const cv=k.one(${q(config.string("canvas"))},{visible:true});const r=cv.getBoundingClientRect();const ev=(type,p)=>cv.dispatchEvent(new PointerEvent(type,{bubbles:true,cancelable:true,pointerId:1,pointerType:'mouse',isPrimary:true,button:0,buttons:type==='pointerup'?0:1,pressure:type==='pointerup'?0:0.5,clientX:r.left+p[0]*r.width,clientY:r.top+p[1]*r.height}));const s=$encoded;ev('pointerdown',s.points[0]);for(const p of s.points.slice(1))ev('pointermove',p);ev('pointerup',s.points[s.points.length-1]);return true;"""
            )
            delay(60)
        }
        click(config.string("attach"))
        // Allows up to 10 s for the canvas to disappear after attach.
        waitFor("sketch editor to close", 10_000) { !exists(config.string("canvas")) }
        delay(1_000)
    }

    // Sends files to the composer in one of three ways: a paste or drop of image data, the page's
    // upload menu feeding the native file chooser, or assigning a configured file input's files
    // directly.
    private suspend fun attach(files: List<File>) {
        val method = (provider.raw["images"] as? JsonObject)?.string("method", "fileInput") ?: "fileInput"
        // The extension check ignores case, so photo.PNG counts as an image, while one notes.pdf
        // in the list sends every file through the chooser path.
        val allImages = files.all { it.extension.lowercase(Locale.ROOT) in listOf("png", "jpg", "jpeg", "gif", "webp") }
        // Paste/drop only works for images; anything else goes through the file chooser.
        if ((method == "paste" || method == "drop") && allImages) {
            val payload = filePayload(files)
            // An empty dropTarget selector falls back to the composer.
            val target = provider.selector("dropTarget").ifBlank { provider.selector("input") }
            eval("const dt=new DataTransfer();for(const f of $payload)dt.items.add(k.b64ToFile(f));const el=k.one(${q(target)},{visible:true});k.caretToEnd(el);if(${q(method)}==='paste')el.dispatchEvent(new ClipboardEvent('paste',{clipboardData:dt,bubbles:true,cancelable:true}));else for(const type of ['dragenter','dragover','drop'])el.dispatchEvent(new DragEvent(type,{dataTransfer:dt,bubbles:true,cancelable:true}));return true;")
            log("Attached ${files.size} image(s) by $method")
            delay(1_500)
            return
        }
        // Reset before opening the chooser so prepareAndRun only sees a delivery from this attach
        // call.
        tab.chooserDelivered = false
        // The finally block clears these URIs whether delivery succeeded or failed.
        tab.pendingFiles = files.map(repository::uri).toTypedArray()
        try {
            if (provider.uploadLabel.isNotBlank() && provider.selector("plusButton").isNotBlank()) {
                // The page's upload menu opens the native chooser, which receives the pending files.
                var opened = false
                var attempt = 1
                var label = provider.uploadLabel
                // The upload item is opened with native taps rather than DOM clicks.
                pickMenu(provider.selector("plusButton"), provider.selector("plusMenuItem"), label, "upload", true)
                delay(1_000)
                // At most three menu picks in total, each followed by a one-second wait and a
                // delivery check; three failed checks end the loop with opened still false.
                while (attempt < 4) {
                    diagnostic(buildJsonObject { put("stage", "upload_chooser"); put("attempt", attempt); put("requestedLabel", label.take(160)); put("delivered", tab.chooserDelivered); put("attachmentCount", files.size) })
                    if (tab.chooserDelivered) {
                        opened = true
                        break
                    }
                    log("Chooser did not open; retry $attempt/3")
                    attempt += 1
                    if (attempt >= 4) break
                    label = provider.uploadLabel
                    pickMenu(provider.selector("plusButton"), provider.selector("plusMenuItem"), label, "upload", true)
                    delay(1_000)
                }
                // Without a delivered chooser the attach fails, and the finally block still clears
                // the pending files.
                check(opened) { "Upload menu did not open the native file chooser" }
            } else {
                val payload = filePayload(files)
                // Fallback when no upload label or + button is configured: the payload is set on
                // the fileInput element, followed by input and change events.
                eval("const input=k.one(${q(provider.selector("fileInput"))});if(!input)throw new Error('No file input found');const dt=new DataTransfer();for(const f of $payload)dt.items.add(k.b64ToFile(f));input.files=dt.files;input.dispatchEvent(new Event('input',{bubbles:true}));input.dispatchEvent(new Event('change',{bubbles:true}));return input.files.length;")
                log("Attached ${files.size} file(s) by file input")
            }
            delay(1_000)
        } finally {
            tab.pendingFiles = null
        }
    }

    // Reads each file fully into memory on the IO dispatcher and encodes it as Base64 without line
    // breaks. The type comes from the lowercased extension, defaulting to
    // application/octet-stream; any path that is not a regular file fails the whole payload.
    private suspend fun filePayload(files: List<File>): JsonArray = withContext(Dispatchers.IO) {
        buildJsonArray {
            for (file in files) {
                require(file.isFile) { "invalid attachment" }
                add(buildJsonObject {
                    put("name", file.name)
                    put(
                        "mime",
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
                            ?: "application/octet-stream"
                    )
                    put("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                })
            }
        }
    }

    // Tries each typing method in turn until the prompt stays in the marked editor. The configured
    // method goes first and duplicates are dropped: "execCommand" gives execCommand, paste,
    // insertText, and the default "paste" gives paste, execCommand, insertText. If every method
    // fails or does not hold, automationIssue becomes "typing" and the job fails.
    private suspend fun type(prompt: String) {
        val sel = q("[data-promptline-editor]")
        val text = q(prompt)
        val configured = (provider.raw["typing"] as? JsonObject)
            ?.string("method", "paste")
            ?: "paste"
        val methods = listOf(configured, "paste", "execCommand", "insertText").distinct()
        for (method in methods) {
            diagnostic(buildJsonObject {
                put("stage", "typing_attempt")
                put("method", method)
                put("characters", prompt.length)
            })
            try {
                // Focus runs again for each method, so the editor marker is refreshed before every
                // try.
                focusComposer()
                if (method == "insertText") {
                    eval("const el=k.one($sel,{visible:true});k.clear(el);k.caretToEnd(el);return true;")
                    // Only this method uses the host's native text input; the others insert text
                    // from page script.
                    host.insertText(tab, prompt)
                } else {
                    // Textarea and input elements get their value through the prototype's value
                    // setter followed by an input event, whatever the method; other elements get a
                    // paste event for "paste" and execCommand insertText for anything else.
                    val js = "const el=k.one($sel,{visible:true}); k.clear(el); k.caretToEnd(el); " +
                        "if(el.tagName==='TEXTAREA'||el.tagName==='INPUT'){ " +
                        "Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el),'value').set.call(el,$text); " +
                        "el.dispatchEvent(new Event('input',{bubbles:true})); } " +
                        "else if(${q(method)}==='paste') { " +
                        "const dt=new DataTransfer();dt.setData('text/plain',$text);" +
                        "el.dispatchEvent(new ClipboardEvent('paste',{clipboardData:dt,bubbles:true,cancelable:true})); } " +
                        "else {document.execCommand('insertText',false,$text);} return true;"
                    eval(js)
                }
                // A typed prompt counts only if it is present on three consecutive samples.
                var stable = 0
                // Eight samples 150 ms apart; three matches in a row are needed, so success takes
                // at least 450 ms and one mismatch restarts the count.
                repeat(8) {
                    delay(150)
                    val typed = eval(
                        "return k.textOf(k.one($sel,{visible:true})).replace(/\\s+/g,' ').trim() === $text.replace(/\\s+/g,' ').trim();"
                    ).jsonPrimitive.boolean
                    stable = if (typed) stable + 1 else 0
                    if (stable >= 3) {
                        typingDiagnostic("typing_verified", method)
                        tab.automationIssue.value = ""
                        log("Typed prompt using $method")
                        return
                    }
                }
                // A method whose text never held three times in a row falls through to the next
                // method.
                typingDiagnostic("typing_not_retained", method)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                typingDiagnostic("typing_failed", method)
                log("Typing with $method failed: ${e.message}; trying the next method")
            }
        }
        tab.automationIssue.value = "typing"
        error("Prompt did not stick in the composer")
    }

    // Marks the one visible, non-zero-size, enabled, editable composer that is not inside an
    // aria-hidden or inert subtree with data-promptline-editor, after clearing old markers. More
    // than one candidate throws at once, and waitFor passes that error on without polling again. A
    // native tap then focuses the marked editor before the caret is moved to the end.
    private suspend fun focusComposer() {
        val selector = q(provider.selector("input"))
        waitFor("editable composer", 5_000) {
            eval("document.querySelectorAll('[data-promptline-editor]').forEach(e=>e.removeAttribute('data-promptline-editor'));const editors=k.all($selector,{visible:true}).filter(e=>{const r=e.getBoundingClientRect();return r.width>0&&r.height>0&&!e.closest('[aria-hidden=true],[inert]')&&!k.disabled(e)&&(e.isContentEditable||((e.tagName==='TEXTAREA'||e.tagName==='INPUT')&&!e.readOnly));});if(editors.length>1)throw new Error('Ambiguous editable composer');if(!editors.length)return false;editors[0].setAttribute('data-promptline-editor','true');return true;")
                .jsonPrimitive.boolean
        }
        host.tap(tab, "[data-promptline-editor]")
        // Fails if the marked editor disappeared between the mark and the tap.
        eval("const el=k.one('[data-promptline-editor]',{visible:true});if(!el)throw new Error('Composer changed during focus');k.caretToEnd(el);return true;")
        host.hideKeyboard(tab)
    }

    // Reports editor state: document focus, editor count, character count, editability, active
    // tag, whether focus and the selection are inside the editor, inputmode and connection. A
    // probe that throws is reported as JSON null, so a failed probe never hides the typing result.
    private suspend fun typingDiagnostic(
        stage: String,
        method: String,
    ) {
        val state = try {
            eval(
                "const els=k.all(${q(provider.selector("input"))},{visible:true});const el=k.one('[data-promptline-editor]',{visible:true})||els[0],active=document.activeElement,selection=getSelection();return {documentFocus:document.hasFocus(),editorCount:els.length,characters:el?k.textOf(el).length:0,editable:!!el?.isContentEditable,activeTag:active?.tagName||'',editorFocused:!!el&&(active===el||el.contains(active)),selectionInside:!!el&&!!selection?.anchorNode&&el.contains(selection.anchorNode),inputMode:el?.getAttribute('inputmode')||'',connected:!!el?.isConnected};",
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            JsonNull
        }
        diagnostic(
            buildJsonObject {
                put("stage", stage)
                put("method", method)
                put("editorState", state)
            },
        )
    }

    // Reads the state of the last response. provider.selectors is inlined as a script object and,
    // for ChatGPT, widened to include assistant turns. pendingImages counts images in that
    // response that have a source, are not loaded yet, and have a longer side of at least
    // minImageSize. done is true when no responseDone selector is configured, otherwise only when
    // it shows inside the last response's turn. The count, errors, pageError, text, images and
    // html fields are read elsewhere in this class.
    suspend fun snapshot(): JsonObject = eval(
        "const s=${provider.selectors}; if(${provider.key == "chatgpt"}) {s.response += ', [data-turn=assistant]'; s.responseTurn = [s.responseTurn,'[data-turn=assistant]'].filter(Boolean).join(', ');} const r=k.response(s.response,s.responseText,${provider.minImageSize},${q(provider.imageSelector)});const el=k.last(s.response);const root=(el&&s.responseTurn&&el.closest(s.responseTurn))||el;const pendingImages=el?k.all(${q(provider.imageSelector)},{root:el}).filter(i=>{const rect=i.getBoundingClientRect();return i.src&&!i.complete&&Math.max(rect.width,rect.height)>=${provider.minImageSize};}).length:0;return {...r,pendingImages,generating:!!k.one(s.stop,{visible:true}),done:!s.responseDone||!!(root&&k.one(s.responseDone,{visible:true,root})),errors:k.all(s.responseError,{visible:true}).length,pageError:!!k.one(s.pageError,{visible:true})};",
    ).jsonObject

    // Waits in two phases sharing one ResponseWaitState built from the pre-Send snapshot: up to
    // responseStartMs (default 90 s) for the reply to begin, then the job or provider limit
    // (default 1,800,000 ms, thirty minutes) for it to finish. The final reply object comes from
    // the shared state.
    private suspend fun waitResponse(before: JsonObject): JsonObject {
        val startCount = before.getValue("count").jsonPrimitive.int
        val startErrors = before.getValue("errors").jsonPrimitive.int
        val state = ResponseWaitState(before)
        waitFor("response to start", provider.timeout("responseStartMs", 90_000)) {
            responseStarted(state, startErrors, startCount)
        }
        // A positive job timeout takes precedence over the provider's reply timeout.
        val timeoutMs = options?.timeoutMs?.takeIf { it > 0 }
            ?: provider.timeout("responseMs", 1_800_000)
        waitFor("completed reply", timeoutMs) { waitResponseCheck(state, startErrors, startCount) }
        return state.response
    }

    // A page error is checked first and fails regardless of counts; then any rise in the error
    // count fails, so a baseline of 1 and a current count of 2 is an error while 1 and 1 is not.
    fun checkResponse(
        response: JsonObject,
        errors: Int,
    ) {
        if (response.getValue("pageError").jsonPrimitive.boolean) {
            error("Provider page error; inspect the browser. No automatic re-send.")
        }
        if (response.getValue("errors").jsonPrimitive.int > errors) {
            error("Provider reported a response error")
        }
    }

    // Each call waits 2 s, clicks the configured retry button if it is visible or reloads the tab
    // when no retry selector is configured, then waits 2 s more; the prompt is never sent again.
    // The sixth call fails without touching the page.
    suspend fun recoverPage() {
        pageRecoveries += 1
        if (pageRecoveries > 5) error("Provider conversation error persisted")
        log("Conversation load error; wait and recover ($pageRecoveries/5), without re-sending")
        delay(2_000)
        val retry = provider.selector("pageErrorRetry")
        if (retry.isNotBlank()) {
            eval("const b=k.one(${q(retry)},{visible:true});if(b)k.domClick(b);return true;")
        } else {
            tab.view.reload()
        }
        delay(2_000)
    }
}
