/*
 * Holds one browser tab's WebView with its fixed identity (provider, account, optional parent tab)
 * and the state that changes around it. Observable values are StateFlows for collectors to watch,
 * while plain vars hold the scale, the failure flag and file-chooser bookkeeping.
 */
package com.weldanex.promptline.browser

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView

import com.weldanex.promptline.data.UserAgents

import kotlinx.coroutines.flow.MutableStateFlow

class BrowserTab(
  val id: String,
  val title: String,
  val view: WebView,
  val provider: String,
  val defaultNativeAgent: String,
  val account: Int = 0,
  val parentId: String? = null
) {
  /**
   * Computed once at construction from the native agent, so later changes elsewhere never update
   * it.
   */
  val defaultDesktopAgent = UserAgents.desktop(defaultNativeAgent)
  val url = MutableStateFlow("")
  val loading = MutableStateFlow(false)
  val pageLanguage = MutableStateFlow("")
  val automationIssue = MutableStateFlow("")
  var scale = 1f
  var failed = false
  val preview = MutableStateFlow<Bitmap?>(null)
  val manual = MutableStateFlow(true)
  val jobId = MutableStateFlow<String?>(null)
  var lastJobId: String? = null
  var chooserDelivered = false
  var pendingFiles: Array<Uri>? = null
}
