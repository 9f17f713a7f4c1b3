package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * 设置大页中复用的文本片段（通过 uiText 做多语言显示）。
 */
internal object ComposableSingletonsFullSettingsScreen {

    /**
     * Each lambda is built once and shared, so recompositions reuse the same instance. JvmField
     * exposes it as a plain static field. The RowScope receiver fits the content slot of Material
     * 3 buttons.
     */
    @JvmField
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Save"))
    }

    @JvmField
    internal val discardButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Discard"))
    }

    @JvmField
    internal val importButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Import"))
    }

    @JvmField
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Add"))
    }

    @JvmField
    internal val copyInstructionsButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Copy instructions"))
    }

    @JvmField
    internal val exportButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(uiText("Export"))
    }

    /**
     * No receiver, unlike the button texts, so these fit slots that take a plain composable
     * lambda.
     */
    @JvmField
    internal val searchSettingsText: @Composable () -> Unit = {
        androidx.compose.material3.Text(uiText("Search settings"))
    }

    @JvmField
    internal val providerPageNameText: @Composable () -> Unit = {
        androidx.compose.material3.Text(uiText("Name on the provider page"))
    }

    /**
     * A file name, not passed through uiText, so it reads the same in every language.
     */
    @JvmField
    internal val settingsFileNameText: @Composable () -> Unit = {
        androidx.compose.material3.Text("settings.json")
    }

    @JvmField
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            uiText("Remove"),
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
    }


}
