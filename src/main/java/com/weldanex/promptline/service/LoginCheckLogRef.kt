/*
 * Wraps PromptlineService.log as a String callback and passes each message through unchanged.
 */
package com.weldanex.promptline.service

internal class LoginCheckLogRef(
    private val service: PromptlineService,
) : (String) -> Unit {
    override fun invoke(message: String) =
        service.log(message)
}
