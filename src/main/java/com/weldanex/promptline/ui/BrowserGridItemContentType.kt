package com.weldanex.promptline.ui

class BrowserGridItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The content type comes from the item at p1, not from its index.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
