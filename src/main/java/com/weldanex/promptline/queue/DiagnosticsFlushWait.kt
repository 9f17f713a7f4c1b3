/*
 * Suspends until the shared flush deferred completes, and returns at once if it already has.
 */
package com.weldanex.promptline.queue

import kotlinx.coroutines.CompletableDeferred

internal class DiagnosticsFlushWait(private val flushed: CompletableDeferred<Unit>) {
    suspend operator fun invoke() {
        flushed.await()
    }
}
