/*
 * Runs a suspending block and turns any ordinary Exception into a message in the activity's error
 * field.
 */
package com.weldanex.promptline

import java.util.concurrent.CancellationException

internal class OperationRunner(
    private val block: suspend () -> Unit,
    private val target: MainActivity,
) {
    suspend fun run() {
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            target.error = cause.message ?: "Operation failed"
        }
    }
}
