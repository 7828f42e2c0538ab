package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so content outside any InsetPanel reads false; only InsetPanel provides true
 * here.
 */
private val LocalInEntry: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * An inset, grouped panel: a full-width inset-glass well that stacks its
 * content in a column with 8dp spacing.
 */
@Composable
fun InsetPanel(
    content: @Composable ColumnScope.() -> Unit,
) {
    // insetGlass comes before padding, so it covers the full width including the 14dp by 12dp
    // inset, not just the content.
    Column(
        Modifier
            .fillMaxWidth()
            .insetGlass()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Content inside the panel is marked as being inside an entry.
        CompositionLocalProvider(LocalInEntry provides true) {
            content()
        }
    }
}

/**
 * Lay out items in a responsive grid: a single stacked column when the container is
 * narrower than 440dp, otherwise rows via `PillRows`.
 */
@Composable
fun PillGrid(items: List<@Composable (Modifier) -> Unit>) {
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // Strict less-than: at exactly 440dp the grid switches to PillRows. Stacked items each get
        // fillMaxWidth so they span the column.
        if (maxWidth < 440.dp) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { items.forEach { it(Modifier.fillMaxWidth()) } }
        else PillRows(items)
    }
}
