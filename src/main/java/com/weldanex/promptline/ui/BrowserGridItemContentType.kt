package com.weldanex.promptline.ui

class BrowserGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type comes from the item at that index, not from the index itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
