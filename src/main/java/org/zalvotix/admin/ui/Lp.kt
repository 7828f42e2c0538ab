package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** Accessors into the active [Look.palette].
 */
object Lp {
    // Brand.
    val cyan get() = Look.palette.accent
    val accent get() = Look.palette.primaryFrom
    val cyanSoft get() = Look.palette.accentSoft
    val violet get() = Look.palette.violet

    // Status.
    val green get() = Look.palette.green
    val amber get() = Look.palette.amber
    val orange get() = Color(0xFFFB923C)     // not themed
    val red get() = Look.palette.red

    // Page.
    val ink get() = Look.palette.ink
    val muted get() = Look.palette.muted
    val faint get() = Look.palette.faint

    // Text.
    val violetText get() = Look.palette.violetText
    val redText get() = Look.palette.redText
    val strong get() = Look.palette.strong

    // Backgrounds.
    val night get() = Look.palette.bg3
    val navy get() = Look.palette.card3

    // Cards: translucent surface tiers and their border.
    val card get() = Look.palette.surface.copy(alpha = 0.94f)
    val cardHighlight get() = Look.palette.card2.copy(alpha = 0.94f)
    val cardBorder get() = Look.palette.border
}
