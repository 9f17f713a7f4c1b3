/*
 * Forwards a File to shareImage on the held MainActivity.
 */
package com.weldanex.promptline

import java.io.File

private class ShareImageReference(private val target: MainActivity) {
    fun invoke(image: File) = target.shareImage(image)
}
