/*
 * Reads queue limits and delays from a JSON object, using defaults for absent keys, and rejects
 * out-of-range values when it is constructed.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class QueueSettings(raw: JsonObject) {
    val maxTabs = raw["maxTabs"]?.jsonPrimitive?.int ?: 10
    val throttleMs = raw["throttleMs"]?.jsonPrimitive?.long ?: 5000L
    val sleepBetweenJobsMs = raw["sleepBetweenJobsMs"]?.jsonPrimitive?.long ?: 0L
    val maxRetries = raw["maxRetries"]?.jsonPrimitive?.int ?: 2
    val retryDelayMs = raw["retryDelayMs"]?.jsonPrimitive?.long ?: 30_000L
    val closeTabAfterJob = raw["closeTabAfterJob"]?.jsonPrimitive?.boolean ?: true

    init {
        // A failed require throws IllegalArgumentException, so no QueueSettings with bad values is
        // ever created.
        require(maxTabs in 1..20) { "queue.maxTabs must be 1–20" }
        require(maxRetries in 0..10) { "queue.maxRetries must be 0–10" }
        // The delays are Longs but must also fit in an Int, so 3000000000 or -1 fails.
        require(listOf(throttleMs, sleepBetweenJobsMs, retryDelayMs).all { it in 0..Int.MAX_VALUE }) { "Queue delays must be 0–2147483647 ms" }
    }
}
