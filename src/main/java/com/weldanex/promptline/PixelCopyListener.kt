/*
 * Bridges a PixelCopy callback to a suspended coroutine: on success the filled bitmap resumes the
 * continuation, and on any other result the bitmap is recycled and the coroutine resumes with an
 * exception.
 */
package com.weldanex.promptline

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class PixelCopyListener(
    private val continuation: CancellableContinuation<Bitmap>,
    private val bitmap: Bitmap,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        // A continuation that is no longer active, such as a cancelled one, is never resumed.
        if (result == PixelCopy.SUCCESS && continuation.isActive) {
            continuation.resume(bitmap)
        } else {
            // Also reached on success when the continuation is inactive, so the unused bitmap is
            // freed in that case too.
            bitmap.recycle()
            if (continuation.isActive) {
                continuation.resumeWithException(IllegalStateException("Window capture failed ($result)"))
            }
        }
    }
}
