/*
 * Holds a MainActivity and forwards invoke to its suspending captureWindow, returning the Bitmap.
 */
package com.weldanex.promptline

import android.graphics.Bitmap

private class CaptureWindowReference(private val target: MainActivity) {
    suspend fun invoke(): Bitmap = target.captureWindow()
}
