package com.weldanex.promptline.api

import kotlinx.serialization.json.JsonObject

/** One parsed local API request; local is true when it came from a loopback address. */
data class ApiRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val local: Boolean,
)
