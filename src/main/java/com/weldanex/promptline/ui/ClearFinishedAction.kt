package com.weldanex.promptline.ui

import com.weldanex.promptline.queue.JobQueue
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to JobQueue.clearFinished; the name and signature strings must match that
 * no-argument method.
 */
internal class ClearFinishedAction(receiver: JobQueue) :
    FunctionReferenceImpl(0, receiver, JobQueue::class.java,
        "clearFinished", "clearFinished()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as JobQueue).clearFinished()
    }

}
