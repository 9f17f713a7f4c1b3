/*
 * Keeps browser tab views rendering off screen by hosting each one in a Presentation window on its
 * own 1280x900 virtual display, which draws into an ImageReader. Pages are keyed by tab id. park
 * either reuses a hidden page or builds a new one, detach takes the view out and hides the window
 * but keeps the page, and dispose drops the page and releases it later. One shared HandlerThread
 * drains frames for every reader and is quit whenever no pages remain.
 */
package com.weldanex.promptline.browser

import android.app.Presentation
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout

class BackgroundPages(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private data class Page(
        val frame: FrameLayout,
        val window: Presentation,
        val display: VirtualDisplay,
        val images: ImageReader,
    )

    /**
     * Created on the first park that builds a page, and set back to null once pages is empty, so a
     * later park starts a fresh thread.
     */
    private var consumer: HandlerThread? = null
    private val pages = mutableMapOf<String, Page>()

    /**
     * A page existing is not enough: the view must be attached to that page's own frame right now.
     */
    fun owns(tab: BrowserTab): Boolean {
        val page = pages[tab.id] ?: return false
        return tab.view.parent === page.frame
    }

    fun park(tab: BrowserTab) {
        // addView throws for a view that already has a parent, so views still shown elsewhere are
        // skipped, as are failed tabs.
        if (tab.failed || tab.view.parent != null) return
        val existing = pages[tab.id]
        // A page left by detach still holds its display and reader, so only its window is shown
        // again and the view re-added; if that fails, detach undoes it.
        if (existing != null) {
            try {
                existing.window.show()
                existing.frame.addView(tab.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                tab.view.onResume()
                tab.view.resumeTimers()
            } catch (caught: Exception) {
                detach(tab)
                log("Background rendering unavailable: ${caught.message}")
            }
            return
        }
        var display: VirtualDisplay? = null
        var reader: ImageReader? = null
        var window: Presentation? = null
        var frame: FrameLayout? = null
        try {
            val thread = consumer ?: HandlerThread("PromptlineBackgroundFrames").also {
                it.start(); consumer = it
            }
            // Two buffers sized to match the virtual display below.
            reader = ImageReader.newInstance(1280, 900, PixelFormat.RGBA_8888, 2)
            // Drain rendered frames so the off-screen display keeps producing new ones.
            reader.setOnImageAvailableListener({ source ->
                runCatching { source.acquireLatestImage()?.close() }
            }, Handler(thread.looper))
            display = checkNotNull(context.getSystemService(DisplayManager::class.java).createVirtualDisplay(
                "Promptline reply",
                1280,
                900,
                context.resources.displayMetrics.densityDpi,
                reader.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
            ))
            window = Presentation(context, display.display)
            window.window?.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            )
            frame = FrameLayout(window.context).also { it.layoutDirection = View.LAYOUT_DIRECTION_LTR }
            window.setContentView(frame)
            window.show()
            // The page is registered before addView, so the catch can tell a half-built page
            // (release the locals) from a registered one (detach only).
            pages[tab.id] = Page(frame, window, display, reader)
            frame.addView(tab.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            tab.view.onResume()
            tab.view.resumeTimers()
            log("Background reply rendering active")
        } catch (caught: Exception) {
            // Not yet registered: release whatever was created, in reverse order of creation.
            if (!pages.containsKey(tab.id)) {
                frame?.removeView(tab.view)
                window?.dismiss()
                display?.release()
                reader?.close()
            } else detach(tab)
            // This may quit the thread this call just started, if no other pages exist.
            stopConsumerIfIdle()
            log("Background rendering unavailable: ${caught.message}")
        }
    }

    fun detach(tab: BrowserTab) {
        val page = pages[tab.id] ?: return
        if (tab.view.parent === page.frame) {
            tab.view.clearFocus()
            page.frame.removeView(tab.view)
        }
        // The window is only hidden, not dismissed, so a later park can reuse the page.
        page.window.hide()
    }

    fun dispose(tab: BrowserTab) {
        val page = pages.remove(tab.id)
        if (page != null) {
            page.window.hide()
            // The window, display and reader are released once the current thread's queue goes
            // idle; returning false makes the handler run only once.
            Looper.myQueue().addIdleHandler {
                page.window.dismiss()
                page.display.release()
                page.images.close()
                false
            }
        }
        stopConsumerIfIdle()
    }

    private fun stopConsumerIfIdle() {
        // quitSafely lets messages already due run first, and consumer is cleared either way.
        if (pages.isEmpty()) consumer?.quitSafely().also { consumer = null }
    }
}
