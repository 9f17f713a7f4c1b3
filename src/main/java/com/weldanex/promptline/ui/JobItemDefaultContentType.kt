package com.weldanex.promptline.ui

// Default content type for list items: every item maps to null.
private object JobItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
