/*
 * Bundles an automation's text, image strings, chat URL, optional HTML, dry-run flag and nullable
 * submit-ready flag.
 */
package com.weldanex.promptline.automation

data class AutomationResult(
    val text: String,
    val images: List<String>,
    val chatUrl: String,
    val html: String = "",
    val dryRun: Boolean = false,
    val submitReady: Boolean? = null
)
