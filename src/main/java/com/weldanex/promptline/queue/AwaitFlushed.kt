/*
 * Suspends the caller until the given flush signal is completed.
 */
package com.weldanex.promptline.queue

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFlushed(flushed: CompletableDeferred<Unit>) = flushed.await()
