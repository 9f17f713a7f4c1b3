package com.weldanex.promptline.service

/**
 * Same log forwarding as OnCreateLogRef1, bound to its own service reference.
 */
internal class OnCreateLogRef11(
    private val service: PromptlineService,
) : (String) -> Unit {
    override fun invoke(message: String) =
        service.log(message)
}
