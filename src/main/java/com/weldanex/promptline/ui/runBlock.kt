/*
 * Runs the given lambda once, inline, and returns its Unit result.
 */
package com.weldanex.promptline.ui

internal inline fun runBlock(block: () -> Unit) = block()
