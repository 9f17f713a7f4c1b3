/*
 * Bundles a tab with its file-chooser callback, multiple-selection flag and origin.
 */
package com.weldanex.promptline.browser

import android.net.Uri
import android.webkit.ValueCallback

internal data class PendingPicker(val tab: BrowserTab, val callback: ValueCallback<Array<Uri>>, val multiple: Boolean, val origin: String)
