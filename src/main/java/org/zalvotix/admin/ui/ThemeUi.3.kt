package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws a round colour swatch for a palette: a gradient disc with a thin border and
// two smaller dots (accent and primary brush) arranged in a row.
@Composable
fun Swatch(p: Palette, size: Dp = 36.dp) {
    // Clipping comes before background so the gradient fills only the circle, and the border takes
    // CircleShape to trace that edge.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3)))
            .border(1.dp, p.wash.copy(alpha = 0.3f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each dot is 0.26 of the swatch, so at the default 36.dp two dots measure about
            // 9.4.dp each, about 20.7.dp with the 2.dp gap.
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.accent))
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.primaryBrush))
        }
    }
}
