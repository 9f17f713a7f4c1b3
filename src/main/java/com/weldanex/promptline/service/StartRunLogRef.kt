/*
 * Passes each String it is called with on to PromptlineService.log.
 */
package com.weldanex.promptline.service

internal class StartRunLogRef(
    private val service: PromptlineService,
) : (String) -> Unit {
    override fun invoke(message: String) =
        service.log(message)
}
