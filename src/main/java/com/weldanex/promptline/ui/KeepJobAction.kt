/*
 * No-argument click handler that toggles one job's keep-tab flag through the service's queue.
 */
package com.weldanex.promptline.ui

import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

internal class KeepJobAction(private val service: PromptlineService,
    private val job: JobRecord
) : () -> Unit {
    override fun invoke() {
        // Sends the inverse of the job's keepTab.
        service.queue.keep(job.id, !job.keepTab)
    }

}
