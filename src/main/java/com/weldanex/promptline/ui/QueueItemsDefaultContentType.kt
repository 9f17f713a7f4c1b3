/*
 * Default content-type function that returns null for every item given.
 */
package com.weldanex.promptline.ui

private object QueueItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
