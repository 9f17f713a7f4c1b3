package com.weldanex.promptline.data

import kotlin.math.max

class ScreenOffTracker {
    var longest = 0L
        private set
    private var offSince: Long? = null

    fun begin(now: Long, screenOff: Boolean) {
        longest = 0
        // If the screen is already off, timing starts now.
        offSince = now.takeIf { screenOff }
    }

    fun screenOff(now: Long) {
        // A repeated off event keeps the earlier start.
        offSince = offSince ?: now
    }

    fun screenOn(now: Long) {
        tick(now)
        offSince = null
    }

    // Updates the longest screen-off stretch seen so far while the screen is still off.
    fun tick(now: Long): Long {
        // Clamped at 0 for a clock going backwards. Off at 1000 and tick at 4000 gives 3000.
        offSince?.let { longest = max(longest, (now - it).coerceAtLeast(0)) }
        return longest
    }
}
