/*
 * Updates the draft from the saved settings text unless the draft holds unsaved edits.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.data.Settings

suspend fun syncDraftWithSettings(savedSettings: Settings?, draft: MutableState<String>, lastSaved: MutableState<String>) {
    val saved = savedSettings ?: return; val text = saved.text() ?: return
    if (draft.value.isEmpty() || draft.value == lastSaved.value) draft.value = text
    // This is recorded even when the draft is kept.
    lastSaved.value = text
}
