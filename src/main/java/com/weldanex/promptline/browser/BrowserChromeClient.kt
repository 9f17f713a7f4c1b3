/*
 * Sends WebView file-chooser requests either to images staged on the tab beforehand or to a picker
 * request published on the host, and opens user-initiated new windows as child tabs. A picker
 * request keeps the chooser callback in host.pendingPicker until it is answered or replaced.
 */
package com.weldanex.promptline.browser

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebChromeClient for one embedded provider tab. It bridges native
 * file-chooser callbacks and opens sign-in popups as new tabs.
 */
internal class BrowserChromeClient(
    private val tab: BrowserTab,
    private val host: BrowserHost,
) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // Reads and clears the staged files in one step, so any staged batch serves at most one
        // chooser request.
        val staged = tab.pendingFiles.also { tab.pendingFiles = null }
        val expectedHost = Uri.parse(host.providerUrl(tab.provider)).host
        val currentHost = Uri.parse(view.url ?: "").host
        // Staged files go only to a page whose host matches the provider URL's host, and never to
        // a save dialog.
        if (
            staged != null &&
            currentHost == expectedHost &&
            params.mode != FileChooserParams.MODE_SAVE
        ) {
            callback.onReceiveValue(staged)
            tab.chooserDelivered = true
            host.log("Native file chooser delivered ${staged.size} image(s)")
            return true
        }
        // A staged batch that fails the host check is dropped. Save-mode requests are also
        // cancelled by passing null.
        if (staged != null || params.mode == FileChooserParams.MODE_SAVE) {
            callback.onReceiveValue(null)
            host.log("File picker closed. Attach images in the Run screen before automation.")
            return true
        }
        // Answers any earlier waiting picker with null before replacing it, so its callback is not
        // left open.
        host.pendingPicker?.callback?.onReceiveValue(null)
        val multiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        host.pendingPicker = PendingPicker(
            tab = tab,
            callback = callback,
            multiple = multiple,
            origin = host.origin(view.url ?: ""),
        )
        host.filePicker.value = BrowserFilePicker(
            ++host.pickerSequence,
            params.acceptTypes.filter { "/" in it }.toTypedArray().ifEmpty { arrayOf("*/*") },
        )
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        dialog: Boolean,
        userGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Returning false refuses popups that were not started by a user gesture.
        if (!userGesture) return false
        val popup = host.create(
            id = "popup:${++host.popupSequence}",
            title = "Sign-in popup",
            provider = tab.provider,
            account = tab.account,
            parentId = tab.id,
        )
        (resultMsg.obj as WebView.WebViewTransport).webView = popup.view
        // Sends the transport carrying the popup tab's view back to WebView, which loads the new
        // window there.
        resultMsg.sendToTarget()
        host.log("Sign-in popup opened. Select it in Browser to finish signing in.")
        return true
    }

    override fun onCloseWindow(window: WebView) {
        // Removes the tab whose view is closing, if one is listed.
        host.tabs.value.firstOrNull { it.view == window }?.let(host::remove)
    }
}
