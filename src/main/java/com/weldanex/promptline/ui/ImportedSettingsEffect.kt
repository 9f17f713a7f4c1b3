/*
 * Loads a pending imported value into the draft and opens Settings; a null import does nothing.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

internal suspend fun importedSettingsEffect(imported: String?, onConsumeImport: () -> Unit, draft: MutableState<String>, service: PromptlineService, selectedJob: MutableState<String?>, page: MutableState<String>, expandedBrowser: MutableState<String?>, history: MutableState<List<String>>) {
    imported?.let { value ->
        draft.value = value
        navigate(service, selectedJob, page, expandedBrowser, history, "Settings")
        // Called last, so the import is acknowledged only after the draft and page are updated.
        onConsumeImport()
    }
}
