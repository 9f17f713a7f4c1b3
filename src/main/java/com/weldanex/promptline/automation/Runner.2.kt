package com.weldanex.promptline.automation

import android.net.Uri
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.string
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Runner(
    val tab: BrowserTab,
    val provider: Provider,
    private val diagnostic: (JsonObject) -> Unit = {},
    private val options: JobRecord? = null,
) {
    private suspend fun diagnose(
        stage: String,
        button: String = "",
        items: String = "",
        requestedLabel: String = "",
        attempt: Int = 0,
        failure: String = "",
    ) {
        val snapshot = try {
            // A probe slower than 1.5 s yields null, which is reported as "Probe timed out" in the
            // snapshot.
            withTimeoutOrNull(1_500) {
                eval(MenuDiagnostics.script(provider.selector("input"), button, items))
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate; without this rethrow the generic catch below would turn
            // a cancelled job into a probe error.
            throw error
        } catch (error: Exception) {
            buildJsonObject {
                put("probeError", error.message.orEmpty().take(160))
            }
        }
        // Falls back to "dom" when the click object or its method is absent.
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

    suspend fun loggedIn(): Boolean {
        val host = Uri.parse(tab.view.url.orEmpty()).host
        val expectedHost = Uri.parse(provider.url()).host
        // A job's profile takes precedence over the tab's account.
        val wantedProfile = options?.profile ?: tab.account
        val path = Uri.parse(tab.view.url.orEmpty()).path.orEmpty()
        // Reads the profile index from a "/u/<n>" path prefix, e.g. "/u/2/app" gives 2, while
        // "/u/2x" or no prefix gives 0.
        val account = Regex("^/u/(\\d+)(?=/|$)").find(path)?.groupValues?.get(1)?.toInt() ?: 0
        if (host != expectedHost) return false
        // Only the gemini provider is checked against the wanted profile.
        if (provider.key == "gemini" && account != wantedProfile) return false
        // Both checks are needed: no logged-out marker and a visible input.
        return !exists(provider.selector("loggedOut")) && exists(provider.selector("input"))
    }
}
