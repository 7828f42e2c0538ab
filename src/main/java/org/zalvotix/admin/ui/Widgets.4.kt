package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Controls and small helpers
// ---------------------------------------------------------------------------

/**
 * Lays its content out in wrapping rows (a [FlowRow]) on a rounded, dimmed tray, so chips wrap onto
 * further lines instead of running off the edge. Content need not be chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipTray(
    modifier: Modifier = Modifier,
    vertical: Dp = 7.dp,
    content: @Composable FlowRowScope.() -> Unit,
) {
    // The caller's modifier is applied first, so its padding lands outside the tray. The inner
    // padding comes after clip and background, so it insets the content within the tinted shape.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Look.palette.dim)
            .padding(horizontal = 8.dp, vertical = vertical),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * A compact severity → colour rank: 0 = the most pressing (red), then 1 = amber/orange (needs
 * attention), 2 = a healthy/active end (green/cyan), then 3 = anything else.
 */
fun chipRank(tint: Color): Int = when (tint) {
    // Matching is by colour value, so any tint not exactly equal to one of these (a tinted or
    // alpha-changed variant, say) falls through to rank 3.
    Lp.red                  -> 0
    Lp.amber, Lp.orange     -> 1
    // Green and cyan share a rank, so byChipColour keeps them in their input order rather than
    // grouping them.
    Lp.green, Lp.cyan       -> 2
    else                    -> 3
}

/**
 * Order a section's items by their `tint` colour, so chips lay out by severity — most pressing first,
 * with healthy ends after them and everything else at the back. Stable, so same-rank items keep their
 * original order.
 */
fun <T> List<T>.byChipColour(tint: (T) -> Color): List<T> =
    sortedWith(compareBy { chipRank(tint(it)) })
