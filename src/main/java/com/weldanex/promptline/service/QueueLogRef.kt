package com.weldanex.promptline.service

/**
 * Same log forwarding as BrowserLogRef, bound to its own service reference.
 */
internal class QueueLogRef(
    private val service: PromptlineService,
) : (String) -> Unit {
    override fun invoke(message: String) =
        service.log(message)
}
