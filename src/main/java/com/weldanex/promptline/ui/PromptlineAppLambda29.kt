package com.weldanex.promptline.ui

import androidx.compose.runtime.Composer

import com.weldanex.promptline.service.PromptlineService

/**
 * Composable lambda carrying the captured screen state and callbacks; invoke forwards them all to
 * promptlineAppLambda, then the Composer and changed flags.
 */
class PromptlineAppLambda29(
    private val enabled: Boolean,
    private val service: PromptlineService,
    private val index: Int,
    private val title: String,
    private val onBack: () -> Unit,
    private val url: String,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val onSubmit: (String) -> Unit,
    private val hint: String,
    private val tabs: List<Any?>,
    private val compact: Boolean,
    private val onSelect: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onMove: (String) -> Unit,
    private val onRename: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onReset: () -> Unit,
    private val onPick: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be the Composer and p2 the Int flags; any other type fails the cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = promptlineAppLambda(
        enabled,
        service,
        index,
        title,
        onBack,
        url,
        query,
        onQuery,
        onSubmit,
        hint,
        tabs,
        compact,
        onSelect,
        onClose,
        onMove,
        onRename,
        onDelete,
        onReset,
        onPick,
        onCancel,
        onConfirm,
        p1 as Composer,
        p2 as Int,
    )
}
