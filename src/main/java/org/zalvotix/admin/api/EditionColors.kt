package org.zalvotix.admin.api

import androidx.compose.ui.graphics.Color

/** The brand's colors. */
class EditionColors(
    val accent: Color, val ink: Color, val muted: Color, val faint: Color,
    val green: Color, val amber: Color, val red: Color, val card: Color, val cardBorder: Color,
)
