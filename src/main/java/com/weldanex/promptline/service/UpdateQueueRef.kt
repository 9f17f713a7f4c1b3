/*
 * Exposes PromptlineService.updateQueueNotification as a no-argument callback that can be passed
 * around.
 */
package com.weldanex.promptline.service

internal class UpdateQueueRef(
    private val service: PromptlineService,
) : () -> Unit {
    override fun invoke() =
        service.updateQueueNotification()
}
