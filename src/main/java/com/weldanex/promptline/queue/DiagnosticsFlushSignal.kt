/*
 * Completes the shared flush deferred so its waiters resume; later calls have no effect.
 */
package com.weldanex.promptline.queue

import kotlinx.coroutines.CompletableDeferred

internal class DiagnosticsFlushSignal(private val flushed: CompletableDeferred<Unit>) {
    suspend operator fun invoke() {
        flushed.complete(Unit)
    }
}
