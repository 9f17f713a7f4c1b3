/*
 * Holds a serializable test report (device details, login checks keyed by account, recorded runs)
 * whose getters derive pass flags that combine into one verdict.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

@Serializable
data class SpikeReport(
    val device: String = "",
    val webViewVersion: String = "",
    val logins: Map<String, LoginCheck> = emptyMap(),
    val runs: List<RunRecord> = emptyList()
) {
    // All three sign-ins (ChatGPT and two Gemini accounts) must be verified.
    val loginPassed: Boolean
        get() = listOf("chatgpt", "gemini:0", "gemini:1").all { logins[it]?.verified == true }
    /**
     * Only chatgpt runs count, one passing run is enough, and an empty runs list gives false.
     */
    val sendPassed: Boolean get() = runs.any { it.provider == "chatgpt" && it.sendPassed }
    val imagePassed: Boolean get() = runs.any { it.provider == "chatgpt" && it.imagePassed }
    val backgroundPassed: Boolean get() = runs.any { it.provider == "chatgpt" && it.backgroundPassed }
    val passed: Boolean get() = loginPassed && sendPassed && imagePassed && backgroundPassed
}
