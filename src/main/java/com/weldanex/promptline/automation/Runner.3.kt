package com.weldanex.promptline.automation

import com.weldanex.promptline.browser.BrowserDownloads
import com.weldanex.promptline.browser.BrowserHost
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.string
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

data class AutomationResult(
    val answer: String,
    val imagePaths: List<String>,
    val url: String,
    val html: String? = null,
    val dryRun: Boolean = false,
    val proofVerified: Boolean? = null
)

class Runner(
    private val host: BrowserHost,
    private val tab: BrowserTab,
    private val provider: Provider,
    private val resultDir: File,
    private val log: (String) -> Unit,
    private val options: JobRecord? = null,
    private val send: suspend (confirm: suspend () -> Unit) -> Unit,
    private val prepared: (hasText: Boolean, hasFiles: Boolean, uploadsClear: Boolean) -> Unit,
    private val attempting: () -> Unit,
    private val clickReceived: () -> Unit,
    private val sent: () -> Unit,
) {
    companion object {
        const val MAX_FILES = 20
    }

    /** Prepares the composer, sends the prompt and files, and collects the reply. */
    private suspend fun prepareAndRun(prompt: String, files: List<File>): AutomationResult {
        // A sketch with at least one stroke counts as content, so a job may carry only a sketch.
        require(prompt.isNotBlank() || files.isNotEmpty() || options?.sketch?.strokes?.isEmpty() == false) {
            "Enter a prompt or attach a file"
        }
        // Checked before the page is touched; a 21-file job fails without changing the composer.
        require(files.size <= MAX_FILES) { "At most twenty attachments per job" }

        // A missing composer is reported as a login problem only when the logged-out marker is visible.
        try {
            waitFor("logged-in composer (open Browser to sign in)", provider.timeout("readyMs", 60_000)) {
                loggedIn()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The logged-out marker is checked only after the wait fails; the original timeout
            // error is kept otherwise.
            if (exists(provider.selector("loggedOut"))) {
                throw IllegalStateException("${provider.name}: not logged in; sign in, then Retry")
            }
            throw error
        }
        log("Logged-in composer found")
        tab.automationIssue.value = ""
        val pageLanguage = eval("return document.documentElement.lang || navigator.language || ''; ")
            .jsonPrimitive.content
        tab.pageLanguage.value = pageLanguage
        diagnose(
            "composer_ready",
            provider.selector("plusButton"),
            provider.selector("plusMenuItem"),
        )
        eval("return k.suppressKeyboard(true);")
        host.hideKeyboard(tab)
        val dismiss = provider.selector("dismiss").takeIf(String::isNotBlank)
        if (dismiss != null) {
            eval("for(const button of k.all(${q(dismiss)},{visible:true}))k.domClick(button);return true;")
        }
        // Switch ChatGPT's composer from Work mode back to Chat mode.
        if (provider.key == "chatgpt") {
            // The provider's "modes" selector overrides this built-in fallback when it is
            // non-blank.
            val group = (provider.raw["modes"] as? JsonObject)?.string("selector")?.takeIf(String::isNotBlank)
                ?: "[role=group][aria-label=\"Composer mode\"] button"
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
            // A key the provider does not configure is skipped, even when the job chose a value
            // for it.
            val configuration = provider.raw[key] as? JsonObject ?: return@forEach
            val value = selected.ifBlank { configuration.string("default") }
            if (value.isNullOrBlank()) return@forEach
            try {
                if (key == "thinking") selectThinking(configuration, value)
                else pickMenu(
                    menuButton = configuration.string("buttonSelector"),
                    item = configuration.string("itemSelector"),
                    value = value,
                    label = key
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A value the job chose explicitly is fatal on failure; only a failed provider
                // default is tolerated.
                if (selected.isNotBlank()) throw error
                // A skipped default must not leave an automation issue showing for the job.
                tab.automationIssue.value = ""
                log("Default $key not applied: ${error.message}")
            }
        }
        // A named tool is picked from the composer's + menu.
        options?.tool?.takeIf(String::isNotBlank)?.let { tool ->
            pickMenu(
                menuButton = provider.selector("plusButton"),
                item = provider.selector("plusMenuItem"),
                value = tool,
                label = "tool",
            )
        }

        // Start from an empty composer.
        eval(
            "const el=k.one(${q(provider.selector("input"))},{visible:true}); " +
                "if (!k.clear(el)) throw new Error('Could not clear the composer'); return true;"
        )
        // The job's sketch goes in before the files and the prompt.
        options?.sketch?.let { attachSketch(it) }
        if (files.isNotEmpty()) attach(files)
        if (prompt.isNotBlank()) type(prompt)
        // Both baselines are taken after the draft is filled and before Send, so any later growth
        // comes from this send.
        val before = snapshot()
        val userMessagesBefore = eval(
            "return k.all(${q(provider.selector("userMessage"))}).length;"
        ).jsonPrimitive.int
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
            // as proofVerified.
            if (options?.dryRun != true) throw error
            false
        }
        if (prompt.isNotBlank() && uploadsClear) {
            // Whitespace runs collapse on both sides, so "a  b\n" in the editor matches the prompt
            // "a b".
            val normalized = eval(
                "return k.textOf(k.one('[data-promptline-editor]',{visible:true}))" +
                    ".replace(/\\s+/g,' ').trim() === ${q(prompt)}.replace(/\\s+/g,' ').trim();"
            ).jsonPrimitive.boolean
            if (!normalized) {
                tab.automationIssue.value = "typing"
                typingDiagnostic("typing_changed_before_send", "verification")
                throw IllegalStateException("Prompt changed before Send; draft preserved")
            }
        }
        if (files.isNotEmpty() && provider.key == "chatgpt") {
            // The chooser flag is checked only for ChatGPT, and only when files were attached.
            if (!tab.chooserDelivered) {
                throw IllegalStateException("Attachment selection did not reach the composer")
            }
            log("Attachment chooser delivered ${files.size} file(s); upload indicator clear")
        }
        prepared(prompt.isNotBlank(), files.isNotEmpty(), uploadsClear)
        if (options?.dryRun == true) {
            log("Dry run: stopped before Send")
            // A dry run clears the draft so nothing is left behind to be sent later.
            eval(
                "return k.clear(k.one('[data-promptline-editor]',{visible:true})" +
                    "||k.one(${q(provider.selector("input"))},{visible:true}));"
            )
            return AutomationResult(
                "",
                emptyList(),
                tab.view.url.orEmpty(),
                dryRun = true,
                proofVerified = uploadsClear
            )
        }
        log("Draft verified; ${files.size} file(s) selected; Send enabled")
        send {
            log("Sending with a native touch event")
            attempting()
            // If the tap misses, check whether the send started anyway before tapping once more.
            var clickSent = host.tap(tab, provider.selector("submit"), confirm = true)
            // A missed tap counts as sent if the input emptied, Stop appeared, or the user-message
            // or response count grew past the counts taken before Send. A second tap happens only
            // when none of these hold.
            if (!clickSent) {
                val started = eval(
                    "const el=k.one(${q(provider.selector("input"))},{visible:true});" +
                        "return (!!el&&k.textOf(el).trim()==='')||" +
                        "!!k.one(${q(provider.selector("stop"))},{visible:true})||" +
                        "k.all(${q(provider.selector("userMessage"))}).length>$userMessagesBefore||" +
                        "k.all(${q(provider.selector("response"))}).length>${before.getValue("count").jsonPrimitive.int};"
                ).jsonPrimitive.boolean
                if (!started) {
                    log("Send tap missed the button; retrying one native tap")
                    clickSent = host.tap(tab, provider.selector("submit"), confirm = true)
                    if (!clickSent) {
                        throw IllegalStateException("Send tap did not reach the button; draft preserved")
                    }
                }
            }
            // clickSent is false here only when the first tap missed but the page already showed
            // the send under way; then clickReceived is not reported.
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
            // With no prompt the composer was already empty, so an empty input proves nothing; the
            // flag is spliced into the script as a JavaScript true or false literal.
            val prompt = if (prompt.isNotBlank()) "true" else "false"
            eval(
                "const el=k.one(${q(provider.selector("input"))},{visible:true}); " +
                    "return ($prompt && !!el && k.textOf(el).trim()==='') || " +
                    "!!k.one(${q(provider.selector("stop"))},{visible:true}) || " +
                    "k.all(${q(provider.selector("userMessage"))}).length > $userMessagesBefore || " +
                    "k.all(${q(provider.selector("response"))}).length > ${before.getValue("count").jsonPrimitive.int};"
            ).jsonPrimitive.boolean
        }
        // Keyboard suppression is lifted only once the send is confirmed.
        eval("return k.suppressKeyboard(false);")
        host.hideKeyboard(tab)
        sent()
        log("Send confirmed; waiting for the reply")

        val answer = waitResponse(before)
        val imagePaths = answer.getValue("images").jsonArray.map { it.jsonPrimitive.content }
            .mapIndexed { index, url ->
                log("Collecting image ${index + 1}/${answer.getValue("images").jsonArray.size}")
                // Images are saved one at a time in reply order, named image-1, image-2 and so on.
                BrowserDownloads(host, tab, resultDir).save(url, "image-${index + 1}", inspect = true).path
            }
        return AutomationResult(
            answer = answer.getValue("text").jsonPrimitive.content,
            imagePaths = imagePaths,
            url = tab.view.url.orEmpty(),
            html = answer["html"]?.jsonPrimitive?.content.orEmpty()
        )
    }
}
