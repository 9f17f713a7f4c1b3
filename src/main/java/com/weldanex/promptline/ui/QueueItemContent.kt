/*
 * Renders one job from the list as a full-width card; tapping it reports that job through onJob,
 * and JobCardContent fills the card body.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

internal class QueueItemContent(
    private val items: List<JobRecord>,
    private val onJob: (JobRecord) -> Unit,
    private val service: PromptlineService,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val record = items[index]
        val decorate = Modifier.fillMaxWidth()
        // Keyed on onJob and record, so the click lambda is rebuilt only when either changes.
        val event = remember(onJob, record) { { onJob(record) } }
        Card(modifier = decorate.clickable(onClick = event)) { JobCardContent(record, service).invoke(this) }
    }
}
