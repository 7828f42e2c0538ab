package org.zalvotix.admin.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shapes and surfaces of the current look, read from the Look's palette. */
object Skin {
    /**
     * Corner radii are fixed. Only the brushes and colors below follow the palette.
     */
    val card = RoundedCornerShape(18.dp)
    val panel = RoundedCornerShape(14.dp)
    val input = RoundedCornerShape(12.dp)

    /**
     * These are getters, not stored values, so every read follows the current Look.palette after a
     * switch.
     */
    val cardBrush: Brush get() = Look.palette.cardBrush

    val edge: Brush get() = Look.palette.edgeBrush

    val inset: Color get() = Look.palette.inset

    val insetEdge: Color get() = Look.palette.insetEdge

    val field: Color get() = Look.palette.field

    val fieldEdge: Color get() = Look.palette.fieldEdge

    /** The primary button surface. */
    val primaryBrush: Brush get() = Look.palette.primaryBrush

    /** The accent at 55% alpha, as a rim for the primary surface. */
    val primaryEdge: Color get() = Look.palette.accent.copy(alpha = 0.55f)

    /** The primary fill color at 35% alpha, as its glow. */
    val glow: Color get() = Look.palette.primaryFrom.copy(alpha = 0.35f)
}
