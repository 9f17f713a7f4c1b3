package com.weldanex.promptline.ui

/** Default item key of the browser tab grid: no key for any item. */
object BrowserGridItemsNoKey : (Any?) -> Any? {
    /**
     * A null key makes the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
