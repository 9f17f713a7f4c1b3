package com.weldanex.promptline.ui

class BrowserGridItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a grid index to its item's key; index must be in range.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
