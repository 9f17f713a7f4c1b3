/*
 * Turns a JobRecord into the JSON object returned to clients, with encodeDefaults so fields that
 * hold default values are still written. Brief mode cuts the prompt to 200 characters, replaces
 * the log list with its last line (an empty string when there is none) and cuts reply text to 300
 * characters. Each result image path becomes an object with an empty src and a download URL built
 * from its list index.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Serializes a [JobRecord], adding a download URL for each result image. */
object JobJson {
    private val json = Json { encodeDefaults = true }

    fun public(job: JobRecord, brief: Boolean = false): JsonObject {
        val obj = json.encodeToJsonElement(JobRecord.serializer(), job).jsonObject.toMutableMap()
        if (brief) {
            // Keep a bounded summary rather than the full prompt text.
            obj["prompt"] = JsonPrimitive(job.prompt.take(200))
            obj.remove("log")
            obj["lastLog"] = JsonPrimitive(job.log.lastOrNull() ?: "")
        }
        val result = obj["result"] as? JsonObject
        if (result != null) {
            // The index i in downloadUrl is the image's position in job.result.images.
            val images = (job.result?.images ?: emptyList()).mapIndexed { i, path ->
                buildJsonObject {
                    put("path", path)
                    put("src", "")
                    put("downloadUrl", "/api/jobs/${job.id}/images/$i")
                }
            }
            val newResult = result.toMutableMap()
            newResult["images"] = JsonArray(images)
            if (brief) {
                // Cap the reply text in brief output.
                newResult["text"] = JsonPrimitive(job.result!!.text.take(300))
            }
            obj["result"] = JsonObject(newResult)
        }
        return JsonObject(obj)
    }
}
