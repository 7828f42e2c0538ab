package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Fixed-column grid: rows are full width; cells stretch to equal height within each row. */
@Composable
fun <T> GridOf(items: List<T>, cols: Int, gap: Dp, cell: @Composable (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        // chunked throws on a size below 1, so cols is clamped first; 5 items with cols 2 give
        // rows of 2, 2 and 1, and an empty list draws no rows.
        items.chunked(cols.coerceAtLeast(1)).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // fillMaxHeight stretches each cell only because the row's height is fixed at its
                // tallest child's intrinsic height.
                row.forEach { item ->
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                        cell(item)
                    }
                }
                // Pad a short last row so its cells keep the same width as full rows.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
