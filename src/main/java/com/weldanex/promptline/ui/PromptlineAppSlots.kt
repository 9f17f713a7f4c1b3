/*
 * Holds reusable Compose content lambdas for button labels, icons and a field label, each built
 * once as an object property so every caller gets the same lambda instance. Labels with a RowScope
 * receiver fit the content slot of Material 3 buttons, while the others suit icon buttons or a
 * field label. Every visible string and content description passes through uiText.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content slots (button labels and icons) used by PromptlineApp.
internal object PromptlineAppSlots {
    /**
     * The RowScope receiver lets this be passed directly as a Button or TextButton content slot.
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Dismiss"))
    }
    internal val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Reconnect"))
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Close"))
    }
    /**
     * contentDescription gives accessibility services a spoken name, since the icon shows no text.
     */
    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = uiText("Reload")
        )
    }
    internal val closeTabIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = uiText("Close tab")
        )
    }
    /**
     * AutoMirrored icons flip in right-to-left layouts, so the arrow keeps pointing toward the
     * start edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = uiText("Back")
        )
    }
    internal val forwardIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = uiText("Forward")
        )
    }
    /**
     * Has no RowScope receiver, so it fits a label parameter rather than a button body.
     */
    internal val addressLabel: @Composable () -> Unit = {
        Text(uiText("HTTPS address"))
    }
    internal val goLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Go"))
    }
    internal val takeOverLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Take over"))
    }
    internal val useAccountLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Use account"))
    }
    /**
     * Same icon and description as reloadIcon, but fixed at 20.dp instead of the Icon default
     * size.
     */
    internal val smallReloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = uiText("Reload"),
            modifier = Modifier.size(20.dp)
        )
    }
    /**
     * The 20.dp counterpart of closeTabIcon, sized to match smallReloadIcon.
     */
    internal val smallCloseTabIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = uiText("Close tab"),
            modifier = Modifier.size(20.dp)
        )
    }
}
