package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun SectionHeader(title: String, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes all leftover width, which pushes the trailing content to the end edge.
        Text(title, color = OnSurface, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

data class ChipOption(val label: String, val value: String)

// Lays out the items in rows of two; a lone item in a row takes the full width.
@Composable
private fun PillRows(items: List<@Composable (Modifier) -> Unit>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // An odd count leaves a one-item final chunk, and an empty list draws no rows.
        items.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { item ->
                    val m = if (row.size == 1) Modifier.fillMaxWidth()
                    else Modifier.weight(1f)
                    // Each item must apply the given modifier, or the row split is lost.
                    item(m)
                }
            }
        }
    }
}

/**
 * This returns a deferred composable rather than drawing, so PillRows can pass each pill a
 * modifier that depends on its row.
 */
fun Pill(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    style: PillStyle = PillStyle.OUTLINED
): @Composable (Modifier) -> Unit = { m ->
    PillButton(text = text, leadingIcon = icon, onClick = onClick, modifier = m, style = style)
}
