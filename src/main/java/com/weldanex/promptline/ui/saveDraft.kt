/*
 * Saves the draft and waits for the save to finish. The draft is then overwritten with the
 * settings text read back afterwards.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

internal suspend fun saveDraft(service: PromptlineService, draft: MutableState<String>) {
    service.saveSettings(draft.value)
    draft.value = service.settings.value.text()
}
