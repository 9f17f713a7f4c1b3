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
internal object `ComposableSingletons$PromptlineAppKt` {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as button content. Held in a val, the same lambda instance is reused on every
     * recomposition.
     */
    internal val `lambda$-529891548`: @Composable RowScope.() -> Unit = {
        Text(uiText("Dismiss"))
    }
    internal val `lambda$-1882781075`: @Composable RowScope.() -> Unit = {
        Text(uiText("Reconnect"))
    }
    internal val `lambda$-298829120`: @Composable RowScope.() -> Unit = {
        Text(uiText("Close"))
    }
    /**
     * With no size modifier, this icon takes the Icon default of 24 dp.
     */
    internal val `lambda$-1994436469`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = uiText("Reload")
        )
    }
    internal val `lambda$-1538175372`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = uiText("Close tab")
        )
    }
    internal val `lambda$-1931950248`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = uiText("Back")
        )
    }
    internal val `lambda$-46815231`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = uiText("Forward")
        )
    }
    /**
     * No RowScope receiver, so this fits slots typed as a plain composable lambda rather than
     * button content.
     */
    internal val `lambda$-877751104`: @Composable () -> Unit = {
        Text(uiText("HTTPS address"))
    }
    internal val `lambda$-1654262531`: @Composable RowScope.() -> Unit = {
        Text(uiText("Go"))
    }
    internal val `lambda$-1871812550`: @Composable RowScope.() -> Unit = {
        Text(uiText("Take over"))
    }
    internal val `lambda$-881867919`: @Composable RowScope.() -> Unit = {
        Text(uiText("Use account"))
    }
    /**
     * Same icon and description as the Reload slot above, but fixed at 20 dp rather than the Icon
     * default of 24 dp. Keep the two labels in step if one changes.
     */
    internal val `lambda$-1160262648`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = uiText("Reload"),
            modifier = Modifier.size(20.dp)
        )
    }
    internal val `lambda$-860346561`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = uiText("Close tab"),
            modifier = Modifier.size(20.dp)
        )
    }
}
