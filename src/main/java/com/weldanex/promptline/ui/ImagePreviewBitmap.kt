package com.weldanex.promptline.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

import kotlin.math.max

/**
 * Decodes [file] for the preview, halving the sample size until the longer side
 * is at most 1600 pixels.
 */
internal fun decodeImagePreviewBitmap(file: File): Bitmap? {
    // This pass reads only dimensions and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    val sampled =
        BitmapFactory.Options().apply {
            inSampleSize = 1
            // For example, at 4000 px: 4000/2 = 2000 is still over 1600, and 4000/4 = 1000, so the
            // sample size is 4.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 1600) inSampleSize *= 2
        }
    return BitmapFactory.decodeFile(file.path, sampled)
}
