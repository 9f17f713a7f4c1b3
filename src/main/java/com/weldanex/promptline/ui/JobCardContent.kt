/*
 * Renders one job record as a Compose card, reading only the job's fields for display. The title
 * and status sit in one row, followed by an optional source badge, a provider and attempt line,
 * and a short preview. A button row then passes the job's id to the service to cancel, retry or
 * dismiss it. Which buttons appear depends on the job's active flag and its status string.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService

internal class JobCardContent(
    private val job: JobRecord,
    private val service: PromptlineService,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                val title =
                    job.title.ifBlank {
                        job.prompt.take(70).ifBlank { uiText("Attachment job") }
                    }
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    statusText(job.status),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (job.source.isNotBlank()) SourceBadge(job.source)
            // Only the "gemini" provider appends its profile: with profile "pro" the line starts
            // "gemini /pro · ", and the attempt count follows.
            Text(
                job.provider + (if (job.provider == "gemini") " /${job.profile}" else "") +
                    " · " + uiText("Attempt %1\$d", job.attempts),
                style = MaterialTheme.typography.labelMedium,
            )
            // Running jobs show their phase. Other jobs show the first non-null of the result text
            // or the error, and otherwise the prompt, with the result text and prompt cut to 160
            // characters.
            Text(
                if (job.status == "running") {
                    phaseText(job.phase)
                } else {
                    job.result?.text?.take(160)
                        ?: job.error
                        ?: job.prompt.take(160)
                },
                maxLines = 3,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Active jobs get Cancel, inactive jobs whose status is not "done" get Retry, and
                // done jobs get neither.
                if (job.active) {
                    // The remember call is keyed on the service and the job, so the same click
                    // lambda is kept across recompositions until either one changes.
                    TextButton(onClick = remember(service, job) { { service.cancel(job.id) } }) {
                        Text(uiText("Cancel"))
                    }
                } else if (job.status != "done") {
                    TextButton(onClick = remember(service, job) { { service.retry(job.id) } }) {
                        Text(uiText("Retry"))
                    }
                }
                // The dismiss button shows in every state, labelled Hide while the job is active
                // and Remove otherwise.
                TextButton(onClick = remember(service, job) { { service.dismiss(job.id) } }) {
                    Text(uiText(if (job.active) "Hide" else "Remove"))
                }
            }
        }
    }
}
