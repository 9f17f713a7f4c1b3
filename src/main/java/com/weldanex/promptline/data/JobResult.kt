/*
 * Models a serializable job outcome; every field has a default, so absent keys decode to empty,
 * false or null.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

/**
 * Calling JobResult() with no arguments gives an empty result that is not a dry run.
 */
@Serializable
data class JobResult(
    val text: String = "",
    val html: String = "",
    val images: List<String> = emptyList(),
    val chatUrl: String = "",
    val dryRun: Boolean = false,
    /** Null when not reported. */
    val submitReady: Boolean? = null,
)
