package com.weldanex.promptline.automation

/** Pure helpers for the thinking/reasoning-effort picker. */
object Thinking {
    /**
     * Resolve a requested level (exact label, 1-based index, keyword, or partial label) to the
     * 0-based level position. Throws on an unknown level.
     */
    fun resolve(levels: List<String>, want: String): Int {
        require(levels.isNotEmpty()) { "Thinking levels are missing" }
        val key = want.trim().lowercase()
        // An exact label wins over the number, keyword and partial-label rules.
        levels.indexOfFirst { it.lowercase() == key }.takeIf { it >= 0 }?.let { return it }
        key.toIntOrNull()?.let { number ->
            require(number in 1..levels.size) { "Thinking level out of range" }
            return number - 1
        }
        return when (key) {
            "min", "low", "lowest" -> 0
            "max", "highest" -> levels.lastIndex
            "mid", "medium", "normal" -> (levels.size - 1) / 2
            "high" -> maxOf(0, levels.size - 2)
            else -> levels.indexOfFirst { it.lowercase().contains(key) }
                .takeIf { it >= 0 } ?: error("Unknown thinking level: $want")
        }
    }

    /**
     * Compare the level shown in [status] with [target]: positive when the level must
     * increase, negative when it must decrease, zero when already there.
     */
    fun step(levels: List<String>, target: Int, status: String): Int {
        // "High, 3 of 4" gives the name "high". If no label matches, "3 of 4" gives index 2.
        val name = status.substringBefore(',').trim().trimEnd('.').lowercase()
        val index = levels.indexOfFirst { it.lowercase() == name }
        val current = if (index >= 0) index
        else (Regex("""(\d+)\s+of\s+(\d+)""").find(status)?.groupValues?.get(1)
            ?.toInt()?.minus(1)
            ?: error("Cannot read thinking status: $status"))
        // Only the sign is returned (-1, 0 or 1), not the distance.
        return (target - current).compareTo(0)
    }
}
