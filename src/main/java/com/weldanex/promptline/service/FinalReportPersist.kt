/*
 * Saves the service's current report while holding persistMutex, the same lock ReportPersister
 * takes, so the two saves never overlap. A failure is both returned in the Result and appended to
 * the service's notices.
 */
package com.weldanex.promptline.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class FinalReportPersist(
    private val service: PromptlineService,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            service.persistMutex.withLock {
                service.repository.saveReport(service.report.value)
            }
        }.onFailure { error ->
            service.notices.value = service.notices.value + "Could not persist final report: ${error.message}"
        }
    }
}
