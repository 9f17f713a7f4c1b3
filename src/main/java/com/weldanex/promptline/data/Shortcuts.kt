/*
 * Parses text such as "ctrl+shift+k" into a Shortcut: modifier words set flags, the single
 * remaining part becomes the normalized key, blank text yields null and malformed text throws
 * IllegalArgumentException.
 */
package com.weldanex.promptline.data

object Shortcuts {
  /**
   * Canonical spellings; a key matching one of these in any case is rewritten to it.
   */
  private val names = listOf(
    "Left", "Right", "Up", "Down",
    "Home", "End", "PageUp", "PageDown",
    "Insert", "Delete", "Backspace", "Enter", "Escape", "Space", "Tab",
  ) + (1..24).map { "F$it" }

  fun parse(text: String): Shortcut? {
    if (text.isBlank()) return null
    var key = ""
    var ctrl = false
    var alt = false
    var shift = false
    var meta = false
    // Empty parts are dropped, so "Ctrl++K" reads as Ctrl+K, and a '+' key cannot be named.
    for (part in text.split('+').map { it.trim() }.filter { it.isNotEmpty() }) {
      when (part.lowercase()) {
        "ctrl", "control" -> ctrl = true
        "alt" -> alt = true
        "shift" -> shift = true
        "meta" -> meta = true
        else -> {
          require(key.isEmpty()) { "$text has more than one key" }
          var name = part.removePrefix("Arrow")
          if (name.equals("esc", ignoreCase = true)) name = "Escape"
          // Single characters are upper-cased, so "k" gives "K"; unknown longer names pass through
          // unchanged.
          if (name.length == 1) name = name.uppercase()
          else names.firstOrNull { it.equals(name, ignoreCase = true) }?.let { name = it }
          key = name
        }
      }
    }
    require(key.isNotEmpty()) { "$text has no key" }
    // Without Ctrl, Alt or Meta only a function key is accepted
    require(ctrl || alt || meta || Regex("F\\d{1,2}").matches(key)) {
      "$text needs Ctrl, Alt or Meta, or an F key"
    }
    return Shortcut(key, ctrl, alt, shift, meta)
  }
}
