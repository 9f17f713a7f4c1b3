/*
 * Pairs a file picker request id with the list of types it accepts.
 */
package com.weldanex.promptline.browser

data class BrowserFilePicker(val id: Int, val types: Array<String>)
