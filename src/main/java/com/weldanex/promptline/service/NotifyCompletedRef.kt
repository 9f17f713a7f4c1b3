/*
 * Wraps PromptlineService.notifyCompleted as a callback and hands it each JobRecord it receives.
 */
package com.weldanex.promptline.service

import com.weldanex.promptline.data.JobRecord

internal class NotifyCompletedRef(
    private val service: PromptlineService,
) : (JobRecord) -> Unit {
    override fun invoke(job: JobRecord) =
        service.notifyCompleted(job)
}
