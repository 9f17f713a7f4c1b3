/*
 * Builds new settings JSON objects and leaves its inputs unchanged: merge overlays one object on
 * another, recursing where both sides hold objects, and update sets one value at a nested key
 * path.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object SettingsEditor {
    fun merge(base: JsonObject, supplied: JsonObject): JsonObject {
        val merged = supplied.mapValues { (key, value) ->
            val current = base[key]
            if (value is JsonObject && current is JsonObject) merge(current, value) else value
        }
        // In base + merged the right side wins, so supplied values replace base ones while keys
        // found only in base stay.
        return JsonObject(base + merged)
    }

    fun update(raw: JsonObject, path: List<String>, value: JsonElement): JsonObject {
        require(path.isNotEmpty())
        val key = path.first()
        // A missing or non-object key along the path becomes an empty object, so the nesting is
        // created as needed.
        val next = if (path.size == 1) value else update(raw[key] as? JsonObject ?: JsonObject(emptyMap()), path.drop(1), value)
        return JsonObject(raw + (key to next))
    }
}
