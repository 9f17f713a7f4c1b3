package com.weldanex.promptline.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * `span` for the browser tab grid: resolves the item at the given index and
 * returns the [GridItemSpan] that [span] gives for it.
 */
class BrowserGridItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The item is read by position, so p2 must be below items.size or the lookup throws.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span.invoke(p1, items[p2])
}
