package com.weldanex.promptline.queue

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-provider send limiter: sends for the same provider are serialized, and each one
 * waits until [interval] has elapsed since the previous send finished. Waiting happens
 * in slices of at most one second so the remaining time can be logged.
 */
class SendThrottle(
    private val interval: () -> Long,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    private val locks = mutableMapOf<String, Mutex>()
    private val last = mutableMapOf<String, Long>()

    suspend fun <T> run(
        provider: String,
        log: (String) -> Unit,
        send: suspend () -> T,
    ): T {
        val mutex = locks.getOrPut(provider) { Mutex() }
        mutex.withLock {
            while (true) {
                val lastSent = last[provider]
                // A provider with no recorded send goes immediately.
                val delayNeeded = if (lastSent != null) lastSent + interval() - now() else 0L
                if (delayNeeded <= 0) break
                // Whole seconds, rounded down: 1500 ms logs 1s.
                log("Throttle: waiting ${delayNeeded / 1000}s before sending")
                // Capped at one second and recomputed each pass, so interval() changes apply
                // mid-wait; 2500 ms left waits 1000, 1000, then 500.
                wait(min(delayNeeded, 1000L))
            }
            coroutineContext.ensureActive()
            // The send time is recorded even when the send fails.
            try {
                return send()
            } finally {
                // Stamped after send returns or throws, so the gap runs from the end of the
                // previous send.
                last[provider] = now()
            }
        }
    }
}
