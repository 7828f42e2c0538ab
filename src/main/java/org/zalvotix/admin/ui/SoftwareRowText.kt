/*
 * Draws a software row's text inside a caller's Column: the title on one bold line, then the
 * description; as a ColumnScope extension it can only be called from Column content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.AddItem
import org.zalvotix.admin.app.AddState

/** The name and the short description of one software row. */
@Composable
internal fun ColumnScope.SoftwareRowText(item: AddItem) {
    Text(
        item.title,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = Lp.Strong, fontWeight = FontWeight.SemiBold
        )
    )
    // Amber marks NOT items, the rows the list leaves untappable; other states use muted text.
    Text(
        item.shown,
        color = if (item.state == AddState.NOT) Lp.Amber else Lp.Muted,
        maxLines = 3,
        style = MaterialTheme.typography.bodySmall
    )
}
