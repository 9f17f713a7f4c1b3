/*
 * Forwards invoke to connect on the held MainActivity and returns its result.
 */
package com.weldanex.promptline

private class ConnectReference(private val target: MainActivity) {
    fun invoke() = target.connect()
}
