/*
 * Stores one prompt run as a serializable record and derives three pass checks, each requiring the
 * one before it.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

@Serializable
data class RunRecord(
    val id: String,
    val provider: String,
    val prompt: String,
    val status: String = "Running",
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long = 0L,
    val inputImages: Int = 0,
    val chooserDelivered: Boolean = false,
    val sendConfirmed: Boolean = false,
    val reply: String = "",
    val images: List<String> = emptyList(),
    val chatUrl: String = "",
    val longestScreenOffMs: Long = 0L,
    val logs: List<String> = emptyList(),
    val error: String = ""
) {
    /**
     * Requires at least one input image as well as both flags.
     */
    val sendPassed: Boolean get() = inputImages > 0 && chooserDelivered && sendConfirmed
    /**
     * Status must equal "Completed" exactly, case included.
     */
    val imagePassed: Boolean get() = status == "Completed" && sendPassed && images.isNotEmpty()
    /**
     * The screen must stay off for at least 300000 ms, five minutes; exactly five minutes passes.
     */
    val backgroundPassed: Boolean get() = imagePassed && longestScreenOffMs >= 5 * 60_000L
}
