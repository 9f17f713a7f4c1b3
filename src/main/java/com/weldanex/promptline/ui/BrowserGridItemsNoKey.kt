package com.weldanex.promptline.ui

/** Default item key of the browser tab grid: no key for any item. */
object BrowserGridItemsNoKey : Function1<Any?, Any?> {
    /**
     * A null key makes the grid fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Any? = null
}
