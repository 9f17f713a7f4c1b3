/*
 * Forwards a log File to shareLog on the held MainActivity.
 */
package com.weldanex.promptline

import java.io.File

private class ShareLogReference(private val target: MainActivity) {
    fun invoke(log: File) = target.shareLog(log)
}
