/*
 * Completes the flush signal, waking every awaiter; repeat completions have no effect.
 */
package com.weldanex.promptline.queue

import kotlinx.coroutines.CompletableDeferred

internal fun completeFlushed(flushed: CompletableDeferred<Unit>) {
    flushed.complete(Unit)
}
