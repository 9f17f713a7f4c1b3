/*
 * Immutable record of one browser action for a tab: kind, url and name.
 */
package com.weldanex.promptline.browser

data class BrowserAction(val id: Int, val tabId: String, val kind: String, val url: String, val name: String)
