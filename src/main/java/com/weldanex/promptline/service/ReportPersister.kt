/*
 * Saves each collected SpikeReport through the repository while holding persistMutex, which
 * FinalReportPersist also uses.
 */
package com.weldanex.promptline.service

import com.weldanex.promptline.data.SpikeReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ReportPersister(
    private val scope: CoroutineScope,
    private val service: PromptlineService,
) : FlowCollector<SpikeReport> {
    override suspend fun emit(value: SpikeReport) {
        // A failed save does not end collection: the error is added as a notice, and only the last
        // 100 notices are kept.
        runCatching {
            service.persistMutex.withLock {
                service.repository.saveReport(value)
            }
        }.onFailure { error ->
            service.notices.value = (service.notices.value + "Could not persist report: ${error.message}")
                .takeLast(100)
        }
    }
}
