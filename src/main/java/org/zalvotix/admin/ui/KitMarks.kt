package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private val portalMarks = HashMap<Color, ImageVector>()

/**
 * The portal mark in [tint]: an open ring around a smaller ring and a core, the product glyph
 * when no bundled icon exists. Built once per tint.
 */
fun portalMark(tint: Color): ImageVector = portalMarks.getOrPut(tint) {
    ImageVector.Builder("PortalMark", 24.dp, 24.dp, 24f, 24f).apply {
        // Outer ring, open at the top right.
        addPath(
            addPathNodes("M19.07 4.93 A10 10 0 1 0 21.5 9"),
            stroke = SolidColor(tint), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round,
        )
        // Inner ring.
        addPath(
            addPathNodes("M12 6 A6 6 0 1 1 11.99 6 Z"),
            stroke = SolidColor(tint.copy(alpha = tint.alpha * 0.7f)), strokeLineWidth = 1.6f,
        )
        // Core.
        addPath(addPathNodes("M12 9.5 A2.5 2.5 0 1 1 11.99 9.5 Z"), fill = SolidColor(tint))
    }.build()
}

/** The Backup mark: an amber drive with a return arrow, in its own colours. */
val backupMark: ImageVector by lazy {
    val amber = Color(0xFFFBBF24)
    ImageVector.Builder("BackupMark", 24.dp, 24.dp, 24f, 24f).apply {
        // The drive body.
        addPath(addPathNodes("M4 5 H20 A2 2 0 0 1 22 7 V17 A2 2 0 0 1 20 19 H4 A2 2 0 0 1 2 17 V7 A2 2 0 0 1 4 5 Z"),
            fill = SolidColor(amber.copy(alpha = 0.22f)), stroke = SolidColor(amber), strokeLineWidth = 1.6f)
        // The arrow coming back round.
        addPath(addPathNodes("M8 12 A4 4 0 1 0 10 8.54"),
            stroke = SolidColor(amber), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round)
        addPath(addPathNodes("M7 8 L10 8.54 L9.3 11.4"),
            stroke = SolidColor(amber), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round)
    }.build()
}
