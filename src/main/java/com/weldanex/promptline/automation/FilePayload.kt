/*
 * Builds a JSON array with one object per given file: its name, a MIME type guessed from its
 * extension, and its whole content as Base64 text.
 */
package com.weldanex.promptline.automation

import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun filePayload(chosen: List<File>) = buildJsonArray {
  chosen.forEach { file ->
    add(buildJsonObject {
      put("name", file.name)
      // The extension is lowercased before lookup, and an unknown extension falls back to a
      // generic binary type.
      val extension = file.extension.lowercase(Locale.ROOT)
      put(
        "type",
        MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(extension)
          ?: "application/octet-stream"
      )
      put(
        "data",
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
      )
    })
  }
}
