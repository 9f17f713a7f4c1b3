package com.weldanex.promptline.data

import androidx.room.TypeConverter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Room type converters of the job database: JSON values are stored as their text. */
class Converters {
    @TypeConverter fun fromJson(value: JsonElement?): String? = value?.toString()
    @TypeConverter fun toJson(value: String?): JsonElement? = value?.let(Json::parseToJsonElement)
}
