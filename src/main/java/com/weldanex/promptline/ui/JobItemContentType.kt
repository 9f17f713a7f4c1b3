/*
 * Turns a per-item content-type function into a lookup by index over the list it was given.
 */
package com.weldanex.promptline.ui

private class JobItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
