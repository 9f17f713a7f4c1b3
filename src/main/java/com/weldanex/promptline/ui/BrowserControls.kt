/*
 * A shared back button drawn as a rounded text button, with an arrow icon followed by the given
 * label, that calls onClick when tapped.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppBackButton(
    label: String,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, shape = RoundedCornerShape(12.dp)) {
        // The auto-mirrored arrow flips to point right under Rtl, and it has no description
        // because the label text already names the action.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}
