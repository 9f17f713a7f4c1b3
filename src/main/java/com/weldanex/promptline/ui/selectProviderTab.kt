/*
 * Opens the provider for the given account and records the returned tab's id as the expanded
 * browser tab.
 */
package com.weldanex.promptline.ui

import androidx.compose.runtime.MutableState
import com.weldanex.promptline.service.PromptlineService

internal fun selectProviderTab(
    service: PromptlineService,
    provider: String,
    account: Int,
    expandedBrowser: MutableState<String?>
) {
    expandedBrowser.value = service.openProvider(provider, account).id
}
