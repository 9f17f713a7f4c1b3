package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.weldanex.promptline.data.JobRecord

// Label of the keep-tab toggle button; reflects the job's current state.
@Composable
internal fun RowScope.KeepTabLabel(job: JobRecord) {
    // True shows "Keeping tab" as a status; false offers "Keep tab" as an action.
    Text(uiText(if (job.keepTab) "Keeping tab" else "Keep tab"))
}
