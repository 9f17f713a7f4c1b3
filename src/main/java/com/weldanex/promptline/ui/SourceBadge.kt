/*
 * Draws a small rounded badge showing a source name, tinted with a hue derived from that name so
 * the same name always gets the same colour.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun SourceBadge(source: String) {
    // Stable hue per source, from an unsigned hash over its code points
    var hash = 0u
    // UInt arithmetic wraps on overflow, so long names cannot fail; for example, "AB" gives
    // 65*31+66 = 2081.
    source.codePoints().forEach { hash = hash * 31u + it.toUInt() }
    // Folds the hash onto the 0–359 degree colour wheel; 2081 % 360 = 281.
    val hue = (hash % 360u).toFloat()
    val description = uiText("Created by %1\$s", source)
    // Remembered per description, so the semantics lambda is rebuilt only when the text changes.
    val properties = remember<SemanticsPropertyReceiver.() -> Unit>(description) { { contentDescription = description } }
    // All three colours share the hue and differ only in saturation and lightness, giving a dark
    // fill, a lighter border and light text.
    Surface(
        modifier = Modifier.semantics(mergeDescendants = false, properties = properties),
        shape = RoundedCornerShape(8.dp),
        color = Color.hsl(hue, saturation = 0.40f, lightness = 0.21f),
        border = BorderStroke(1.dp, Color.hsl(hue, saturation = 0.35f, lightness = 0.33f)),
        contentColor = Color.hsl(hue, saturation = 0.70f, lightness = 0.82f),
    ) {
        Text(
            text = source,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
