package com.weldanex.promptline.ui

// Default content type for list items: every item maps to null.
private object NewJobItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
