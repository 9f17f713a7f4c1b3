/*
 * Finishes the held MainActivity when run, but only if finish was true.
 */
package com.weldanex.promptline

private class CloseWindowAction(private val finish: Boolean, private val target: MainActivity) {
    fun run() {
        if (finish) target.finish()
    }
}
