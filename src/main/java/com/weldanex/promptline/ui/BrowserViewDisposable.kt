/*
 * Cleans up when the Compose effect is disposed: it stops lifecycle events reaching observer, then
 * hands the current frame to service.browser's unmount.
 */
package com.weldanex.promptline.ui

import android.widget.FrameLayout

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.weldanex.promptline.service.PromptlineService

class BrowserViewDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val service: PromptlineService,
    private val frame: MutableState<FrameLayout?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Nothing is unmounted while frame holds null; otherwise the FrameLayout it holds is
        // passed.
        frame.value?.let(service.browser::unmount)
    }
}
