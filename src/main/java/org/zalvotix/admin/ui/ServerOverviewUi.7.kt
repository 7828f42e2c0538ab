package org.zalvotix.admin.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

// Reports the chip's measured size to the tile probe, keyed by the chip text.
private fun Modifier.chipSizeProbe(ch: StatusChip): Modifier =
    this.onSizeChanged { s -> TileProbe.seen("chip:${ch.text}", s.width, s.height) }

// Draws a dashed, half-transparent cyan outline around the chip's box without changing its size.
private fun Modifier.drawChipOutline(): Modifier = this.drawBehind {
    val c = Lp.cyan.copy(0.5f)
    val corner = CornerRadius(chipHeight.toPx())
    // The stroke is centred on the box edge, so half its width lies outside the chip.
    val stroke = 1.dp.toPx()
    // Dash intervals are raw pixels, not dp: 8px drawn, 6px gap, so dashes look shorter on denser
    // screens.
    val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
    drawRoundRect(color = c, cornerRadius = corner, style = Stroke(width = stroke, pathEffect = dash))
}
