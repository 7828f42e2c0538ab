package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Lays out an icon slot, a column of text lines and an optional chip; the chip sits at the
// end of the row or, when the text would get too narrow, below it.
@Composable
internal fun RowLayout(
    hasLogo: Boolean,
    center: Boolean,
    icon: @Composable () -> Unit,
    lines: @Composable ColumnScope.() -> Unit,
    chip: (@Composable () -> Unit)?,
) {
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = false) { icon() }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) { lines() }
            if (chip != null) Box(propagateMinConstraints = true) {
                CompositionLocalProvider(LocalCompactButtons provides true) { chip() }
            }
        }, measurePolicy = remember(hasLogo, center) { MeasurePolicy { measurables, constraints ->
            val gapPx = 12.dp.roundToPx()
            // Unbounded constraints let the icon keep its own size whatever the row width.
            val iconPlaceable = measurables[0].measure(Constraints())
            // The chip is the third child only when chip is non-null, so this is null without a
            // chip.
            val chipMeasurable = measurables.getOrNull(2)
            val chipW = chipMeasurable?.maxIntrinsicWidth(Int.MAX_VALUE) ?: 0
            // A chip no wider than 48dp never moves below the text.
            val iconOnly = chipW <= 48.dp.roundToPx()
            // Text room left beside a side-by-side chip, e.g. 360 - 40 icon - 12 - 100 chip - 12 =
            // 196px at 1x density.
            val freePx = constraints.maxWidth - iconPlaceable.width - gapPx - chipW - gapPx
            // Stack the chip below when the text would get narrower than its own width or 150dp
            val stackChip = measurables.size > 2 && !iconOnly && freePx < minOf(
                measurables[1].maxIntrinsicWidth(Int.MAX_VALUE), 150.dp.roundToPx())
            // A stacked chip gets exactly the full width; its Box passes that minimum on to the
            // chip.
            val chipPlaceable = chipMeasurable?.measure(if (stackChip) Constraints(
                minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth)
            else Constraints(maxWidth = (constraints.maxWidth - iconPlaceable.width - gapPx * 2).coerceAtLeast(0)))
            // Uses the chip's measured width, which can differ from its intrinsic width.
            val textW = (constraints.maxWidth - iconPlaceable.width - gapPx - (if (chipPlaceable != null && !stackChip) chipPlaceable.width + gapPx else 0)).coerceAtLeast(0)
            val textPlaceable = measurables[1].measure(Constraints(maxWidth = textW))
            val topPadPx = when { center -> 0; hasLogo -> 0; else -> 2.dp.roundToPx() }
            val rowHeight = maxOf(iconPlaceable.height + topPadPx,
                maxOf(textPlaceable.height, if (stackChip) 0 else chipPlaceable?.height ?: 0))
            // stackChip is only true when a chip exists, so chipPlaceable is non-null here.
            val totalHeight = rowHeight + (if (stackChip) 8.dp.roundToPx() + chipPlaceable!!.height else 0)
            layout(constraints.maxWidth, totalHeight) {
                // placeRelative mirrors these x offsets in right-to-left layouts.
                iconPlaceable.placeRelative(0, if (center) (rowHeight - iconPlaceable.height) / 2 else topPadPx)
                textPlaceable.placeRelative(iconPlaceable.width + gapPx, if (center) (rowHeight - textPlaceable.height) / 2 else 0)
                chipPlaceable?.let { if (stackChip) it.placeRelative(0, rowHeight + 8.dp.roundToPx())
                else it.placeRelative(constraints.maxWidth - it.width, (rowHeight - it.height) / 2) }
            }
        } })
}
