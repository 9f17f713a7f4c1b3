package com.weldanex.promptline.ui

import androidx.compose.runtime.Composable

/**
 * Composable lambda carrying the captured screen state and callbacks of the full-screen tab's
 * bar; invoke forwards them all to TabBar. A null onTakeOver or onUseAccount hides
 * that button.
 */
class TabBarContent(
    private val enabled: Boolean,
    private val title: String,
    private val onBack: () -> Unit,
    private val url: String,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val onSubmit: (String) -> Unit,
    private val hint: String,
    private val compact: Boolean,
    private val onClose: () -> Unit,
    private val onMove: (String) -> Unit,
    private val onReload: () -> Unit,
    private val onTakeOver: (() -> Unit)?,
    private val onUseAccount: (() -> Unit)?,
) {
    @Composable
    fun invoke() = TabBar(
        enabled,
        title,
        onBack,
        url,
        query,
        onQuery,
        onSubmit,
        hint,
        compact,
        onClose,
        onMove,
        onReload,
        onTakeOver,
        onUseAccount,
    )
}
