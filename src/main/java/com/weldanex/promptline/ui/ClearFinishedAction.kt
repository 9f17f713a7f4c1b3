package com.weldanex.promptline.ui

import com.weldanex.promptline.queue.JobQueue

/**
 * Bound reference to JobQueue.clearFinished, usable as a no-argument click handler.
 */
internal class ClearFinishedAction(private val receiver: JobQueue) : () -> Unit {
    override fun invoke() {
        receiver.clearFinished()
    }

}
