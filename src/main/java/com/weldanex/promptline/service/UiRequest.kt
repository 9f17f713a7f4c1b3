/*
 * Pairs an integer id with a JSON object body for one request.
 */
package com.weldanex.promptline.service

import kotlinx.serialization.json.JsonObject

data class UiRequest(
    val id: Int,
    val body: JsonObject,
)
