/*
 * Forwards each String message from a plain callback to PromptlineService.log.
 */
package com.weldanex.promptline.service

internal class BrowserLogRef(
    private val service: PromptlineService,
) : (String) -> Unit {
    override fun invoke(message: String) =
        service.log(message)
}
