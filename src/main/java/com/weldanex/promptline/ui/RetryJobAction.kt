/*
 * No-argument click handler that asks the service's queue to retry one job by its id.
 */
package com.weldanex.promptline.ui

import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

internal class RetryJobAction(private val service: PromptlineService,
    private val job: JobRecord
) : () -> Unit {
    override fun invoke() {
        service.queue.retry(job.id)
    }

}
