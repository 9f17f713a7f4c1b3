/*
 * Maps an index to its item's key; an index out of range throws.
 */
package com.weldanex.promptline.ui

private class JobItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
