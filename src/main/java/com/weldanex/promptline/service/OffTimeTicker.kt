/*
 * Calls PromptlineService.updateOffTime about once a second until the given scope stops being
 * active.
 */
package com.weldanex.promptline.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class OffTimeTicker(
    private val service: PromptlineService,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes before the update, so the first update happens one second after
            // start.
            delay(1000)
            service.updateOffTime()
        }
    }
}
