/*
 * Holds composable lambdas that draw fixed labels for the settings page, each passed through
 * uiText except the settings file name. Lambdas with a RowScope receiver fit button content slots,
 * while the others fit slots taking a plain composable. Being object fields, each lambda is
 * created once and the same instance is handed to every caller.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text pieces reused on the settings page, shown in the UI language through uiText.
 */
internal object FullSettingsScreenSlots {

    @JvmField
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Save"))
    }

    @JvmField
    internal val discardButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Discard"))
    }

    @JvmField
    internal val importButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Import"))
    }

    @JvmField
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Add"))
    }

    @JvmField
    internal val copyInstructionsButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Copy instructions"))
    }

    @JvmField
    internal val exportButtonText: @Composable RowScope.() -> Unit = {
        Text(uiText("Export"))
    }

    /**
     * Has no RowScope receiver, so it suits slots that take a plain composable lambda.
     */
    @JvmField
    internal val searchSettingsText: @Composable () -> Unit = {
        Text(uiText("Search settings"))
    }

    @JvmField
    internal val providerPageNameText: @Composable () -> Unit = {
        Text(uiText("Name on the provider page"))
    }

    /**
     * The file name skips uiText, so it reads the same in every UI language.
     */
    @JvmField
    internal val settingsFileNameText: @Composable () -> Unit = {
        Text("settings.json")
    }

    /**
     * Only this label sets labelSmall; the others use the surrounding default text style.
     */
    @JvmField
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            uiText("Remove"),
            style = MaterialTheme.typography.labelSmall,
        )
    }


}
