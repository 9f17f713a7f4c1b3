/*
 * Forwards a File to saveImage on the held MainActivity.
 */
package com.weldanex.promptline

import java.io.File

private class SaveImageReference(private val target: MainActivity) {
    fun invoke(image: File) = target.saveImage(image)
}
