package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp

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

    // Capitalised names some screens use for the same colours. Their getters need their own JVM
    // names, as getCyan() and the like are taken by the lower-case ones.
    @get:JvmName("getCyanAlias") val Cyan get() = cyan
    @get:JvmName("getVioletAlias") val Violet get() = violet
    @get:JvmName("getGreenAlias") val Green get() = green
    @get:JvmName("getAmberAlias") val Amber get() = amber
    @get:JvmName("getOrangeAlias") val Orange get() = orange
    @get:JvmName("getRedAlias") val Red get() = red
    @get:JvmName("getInkAlias") val Ink get() = ink
    @get:JvmName("getMutedAlias") val Muted get() = muted
    @get:JvmName("getFaintAlias") val Faint get() = faint
    @get:JvmName("getStrongAlias") val Strong get() = strong

    // Other names for the same roles.
    val primary get() = ink
    val text get() = ink
    val mute get() = muted
    val sub get() = muted
    val warn get() = amber
    val fg3 get() = faint
    val purple get() = violet
    val yellow get() = amber
    val negative get() = red
    val canvas get() = night
    val bg3 get() = night
    val surface get() = card
    val tabBg get() = card
    val border get() = cardBorder
    val line get() = cardBorder
    val divider get() = cardBorder

    // In-between tones.
    /** Between ink and muted, for a secondary line that still reads as text. */
    val mid get() = lerp(ink, muted, 0.5f)
    val cyanBright get() = lerp(cyan, Color.White, 0.3f)
    val coral get() = Color(0xFFFF7F6E)     // not themed
    /** Dark text on a [yellow] fill. */
    val yellowInk get() = Color(0xFF231A00) // not themed

    // Input fields.
    val slateInput get() = Skin.field
    val slateHover get() = lerp(Skin.field, ink, 0.08f)

    /** The corner shape of a small panel. */
    val shape: Shape get() = Skin.panel
}
