/*
 * No-argument click handler that passes one job's id to the supplied onJob callback.
 */
package com.weldanex.promptline.ui

import com.weldanex.promptline.data.JobRecord

internal class OpenJobAction(private val onJob: (String) -> Unit,
    private val job: JobRecord
) : () -> Unit {
    override fun invoke() {
        onJob(job.id)
    }

}
