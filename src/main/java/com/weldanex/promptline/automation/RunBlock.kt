/*
 * Runs the given suspending block once, in the caller's coroutine.
 */
package com.weldanex.promptline.automation

private suspend fun runBlock(block: suspend () -> Unit) = block()
