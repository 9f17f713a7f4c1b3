package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

// The expanded tab is only focused while the Browser page is shown; otherwise focus is cleared.
internal suspend fun focusBrowserTabEffect(service: PromptlineService?, expandedBrowser: MutableState<String?>, page: MutableState<String>) {
    // Without a service nothing happens; a null expanded tab also clears focus on Browser.
    service?.focusTab(expandedBrowser.value.takeIf { page.value == "Browser" })
}
