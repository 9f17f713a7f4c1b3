/*
 * Binds one file to a removal callback as a no-argument action, passing that file on every call.
 */
package com.weldanex.promptline.ui

import java.io.File

private class RemoveFileAction(
    private val onRemove: (File) -> Unit,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        onRemove(file)
    }
}
