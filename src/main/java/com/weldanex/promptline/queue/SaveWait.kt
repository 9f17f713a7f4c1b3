/*
 * Suspends until the save deferred completes, and rethrows the save's exception if the save
 * failed.
 */
package com.weldanex.promptline.queue

import kotlinx.coroutines.CompletableDeferred

internal class SaveWait(private val saved: CompletableDeferred<Unit>) {
    suspend operator fun invoke() {
        saved.await()
    }
}
