package org.zalvotix.admin.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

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

// Reusable glass surface modifiers. Apply to any Box/Row/Column (or directly to
// a TextField). When the active brand skin defines component art, each surface
// routes through that art instead; otherwise it falls back to the fills below.

val ChipHeight = 26.dp  // shared chip height

/** Standard raised card surface: subtle drop shadow + glass fill. When the active
 *  brand skin sets container art, that art fills the card instead. */
fun Modifier.glass(shape: Shape = Skin.card, highlight: Boolean = false): Modifier {
    // Container art can be a single `container` or per-part body art — accept either.
    BrandSkin.current
        ?.takeIf { it.container != null || it.containerBody != null }
        ?.let { skinContainer(it, highlight) }?.let { return it }
    // Reached when the skin has no container art, or when skinContainer returns null.
    return shadow(
        elevation = 8.dp,
        shape = shape,
        ambientColor = Color(0x33000000),
        spotColor = if (Look.palette.light) Color(0x44203050) else Color(0x66050C20),
    )
        .clip(shape)
        .background(Skin.cardBrush)
        .then(if (highlight) Modifier.border(1.dp, Look.palette.accent.copy(alpha = 0.8f), shape)
              else Modifier.border(1.dp, Skin.edge, shape))
}

/** Recessed inset surface. When the active brand skin sets `row`, that art fills
 *  the surface instead; otherwise the secondary inset fill. */
fun Modifier.insetGlass(shape: Shape = Skin.panel): Modifier =
    BrandSkin.current?.row?.let { skinHover(it, BrandSkin.current?.rowHover, overlay = false) }
        ?: secondaryFill(shape)

/** A non-glass "dark box": translucent fill + optional accent border. When the active
 *  brand skin defines row art, the surface routes through that art instead — `selected`
 *  picks the active-row art when provided, else the tab-selected art or the `row` art
 *  with a `rowHover` swell + an accent edge; otherwise the flat dark-box fallback. */
fun Modifier.darkBox(selected: Boolean = false, shape: Shape = Skin.panel): Modifier = composed {
    // Palette and skin are read inside composed, so the surface follows the skin in effect where
    // it is composed.
    val p = Look.palette
    val sk = BrandSkin.current
    when {
        // Active-row art: rendered as-is, without the accent selected edge.
        selected && sk?.rowSelected != null -> Modifier.skinArt(sk.rowSelected)
        // Row skin: the art IS the surface fill, with the `rowHover` animation.
        sk?.row != null -> {
            // Tab-selected art replaces the row art entirely and gets no accent border. Only the
            // plain row art gains the border when selected.
            val art = if (selected && sk.tabSelected != null) Modifier.skinArt(sk.tabSelected)
            else Modifier.skinHover(sk.row, sk.rowHover, overlay = false)
                .then(if (selected) Modifier.border(1.dp, p.accent.copy(alpha = 0.7f), shape) else Modifier)
            // The chosen art is the whole surface. No card or inset fill is layered under it.
            art
        }
        // Fallback: card fill with the dark translucent inset on top.
        else -> Modifier
            .clip(shape)
            .background(Skin.cardBrush)
            .secondaryFill(shape)
            .then(if (selected) Modifier
                .background(p.accent.copy(alpha = if (p.light) 0.14f else 0.16f), shape)
                .border(1.dp, p.accent.copy(alpha = 0.7f), shape)
                else Modifier)
    }
}

/** Input/field surface: the translucent field fill + edge line. */
fun Modifier.fieldGlass(shape: Shape = Skin.input): Modifier =
    clip(shape).background(Skin.field).border(1.dp, Skin.fieldEdge, shape)

/**
 * Button fill: skinned art when the active brand skin defines one for the button kind,
 * else the flat primary glow. A non-[primary] button prefers the secondary button art
 * over the primary one.
 */
fun Modifier.buttonFill(shape: Shape, primary: Boolean = true): Modifier =
    skinButton(primary)?.let { skinArt(it) } ?: primaryFill(shape)

/**
 * Content colour that matches the button art so its label stays readable; white when
 * the skin defines no button art or no text colour for it.
 */
fun buttonInk(primary: Boolean = true): Color =
    skinButton(primary)?.text ?: Color.White

/** The button art for the button kind; a secondary button falls back to the primary
 *  art when the skin defines no secondary one. */
fun skinButton(primary: Boolean): SkinArt? {
    val pk = BrandSkin.current ?: return null
    // The elvis binds only to the else branch: a primary button never falls back, and returns null
    // when the skin has no primary art.
    return if (primary) pk.buttonPrimary else pk.buttonSecondary ?: pk.buttonPrimary
}

/** Primary (gradient) button surface. */
fun Modifier.primaryFill(shape: Shape): Modifier =
    shadow(
        elevation = 10.dp,
        shape = shape,
        ambientColor = Skin.glow,
        spotColor = Skin.glow,
    )
        .clip(shape)
        .background(Skin.primaryBrush)
        .border(1.dp, Skin.primaryEdge, shape)

/** Shared fill/edge colour recipe, tuned for both modes. Neutral and grey tints
 *  resolve to palette colours; other tints are blended toward a mode base. */
private fun isNeutral(tint: Color, p: Palette) =
    tint == p.accent || tint == p.muted || tint == p.faint || tint == p.ink
/**
 * card1 and card3 may be translucent. Forcing alpha to 1 keeps the blended fill opaque.
 */
private fun opaque(c: Color) = c.copy(alpha = 1f)
private fun isGrey(tint: Color, p: Palette) = tint == p.muted || tint == p.faint

/** Opaque solid tint fill — neutral (accent) and grey variants adapt to the current
 *  mode via the palette; other tints become a vertical gradient blended from a base. */
fun solidTint(tint: Color, p: Palette): Brush = when {
    // Grey is checked before neutral because isNeutral also matches muted and faint. Swapping the
    // order would give grey tints the accent recipe.
    isGrey(tint, p) -> if (p.light)
        // An end offset of (0, +infinity) makes a top-to-bottom gradient across the full height,
        // whatever the size.
        Brush.linearGradient(listOf(Color(0xFFF1F3F6), Color(0xFFE3E7EC)), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
    else
        Brush.linearGradient(listOf(Color(0xFF2C313B), Color(0xFF212630)), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
    isNeutral(tint, p) -> if (p.light)
        Brush.linearGradient(listOf(lerp(Color.White, p.accent, 0.20f), lerp(Color.White, p.accent, 0.10f)), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
    else
        Brush.linearGradient(listOf(lerp(opaque(p.card1), Color.Black, 0.10f), opaque(p.card3)), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
    else -> {
        // Blend toward white (light) / a near-black base (dark) — always opaque.
        val base = if (p.light) Color.White else Color(0xFF050816)
        // The top stop mixes in more tint than the bottom one. With a light palette and pure red,
        // the top is lerp(White, red, 0.24) = (1, 0.76, 0.76) and the bottom is (1, 0.88, 0.88).
        val hi = if (p.light) 0.24f else 0.36f
        val lo = if (p.light) 0.12f else 0.20f
        Brush.linearGradient(listOf(lerp(base, tint, hi), lerp(base, tint, lo)), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
    }
}

/** Edge line for a solid tint. */
fun solidEdge(tint: Color, p: Palette): Color = when {
    isGrey(tint, p) -> if (p.light) Color(0xFFB4BCC8) else Color(0xFF4A5160)
    isNeutral(tint, p) -> {
        // Used only in dark mode: opaque card1 lifted 28% toward white.
        val darkEdge = lerp(opaque(p.card1), Color.White, 0.28f)
        if (p.light) p.accent.copy(alpha = 0.45f) else darkEdge
    }
    else -> tint.copy(alpha = if (p.light) 0.6f else 0.85f)
}

/** Text/icon colour that sits on a [tint] badge — darkened in light, lightened in dark
 *  so the colour never vanishes on the tinted background. */
fun chipInk(tint: Color, p: Palette): Color = when {
    isGrey(tint, p) -> if (p.light) Color(0xFF4B5563) else Color(0xFFC4CCD8)
    isNeutral(tint, p) -> if (p.light) p.accent else lerp(p.accent, Color.White, 0.55f)
    else -> if (p.light) lerp(tint, Color.Black, 0.35f) else lerp(tint, Color.White, 0.62f)
}

/** Tinted chip surface. Two treatments:
 *   - With chip art in the brand skin: the art with its hover animation, plus a quiet
 *     tint wash + matching hairline for coloured (non-grey, non-neutral) tints.
 *   - Otherwise: the [solidTint] fill with its [solidEdge] line. */
fun Modifier.chipFill(tint: Color, shape: Shape = RoundedCornerShape(50)): Modifier = composed {
    val p = Look.palette
    val chip = BrandSkin.current
    when {
        chip?.chip != null -> {
            // Only coloured tints get the wash and hairline. Grey and neutral tints show the chip
            // art alone.
            val colored = !isGrey(tint, p) && !isNeutral(tint, p)
            Modifier
                .skinHover(chip.chip, chip.chipHover, overlay = true)
                .then(if (colored) Modifier
                    .background(tint.copy(alpha = 0.22f), shape)
                    .border(1.dp, solidEdge(tint, p), shape) else Modifier)
        }
        else -> clip(shape)
            .background(solidTint(tint, p))
            .border(1.dp, solidEdge(tint, p), shape)
    }
}

/** Solid tint fill for an icon/badge box (type icons, status icons): the same brush +
 *  edge recipe as the chip fallback. */
fun Modifier.iconBoxFill(tint: Color, shape: Shape): Modifier = composed {
    // Uses the same brush and edge as the chipFill fallback, but never uses skin art.
    val p = Look.palette
    clip(shape).background(solidTint(tint, p)).border(1.dp, solidEdge(tint, p), shape)
}

/** Gradient action-button surface for a given [from]→[to] with a tinted drop shadow. */
private fun Modifier.roleFill(shape: Shape, from: Color, to: Color, edge: Color): Modifier =
    shadow(
        elevation = 10.dp,
        shape = shape,
        ambientColor = to.copy(alpha = 0.35f),
        spotColor = to.copy(alpha = 0.35f),
    )
        .clip(shape)
        .background(Brush.linearGradient(listOf(from, to), Offset.Zero, Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)))
        .border(1.dp, edge, shape)

/** Red (destructive) action button, coloured from the palette. */
fun Modifier.dangerFill(shape: Shape): Modifier = composed {
    val p = Look.palette
    // The edge colour is fixed at half alpha and does not follow the palette.
    Modifier.roleFill(shape, p.dangerFrom, p.dangerTo, Color(0x80FF8C8C))
}

/** Green (confirm/start) action button. */
fun Modifier.positiveFill(shape: Shape): Modifier = composed {
    val p = Look.palette
    Modifier.roleFill(shape, p.okFrom, p.okTo, Color(0x8078F0BE))
}

/** Amber (reset / overwrite-warning) action button. */
fun Modifier.warnFill(shape: Shape): Modifier = composed {
    // These colours come from no palette, so this button looks the same in light and dark mode.
    Modifier.roleFill(shape, Color(0xFFE0A21A), Color(0xFFB57600), Color(0x80FFD98A))
}

/** Inset/recessed surface: a translucent card gradient with a wash-tinted border and a
 *  top highlight line; [enabled] = false halves the opacity. */
fun Modifier.secondaryFill(shape: Shape, enabled: Boolean = true): Modifier = composed {
    val p = Look.palette
    // One factor scales every alpha below. When disabled, a light-mode border of 0.22 becomes
    // 0.11.
    val a = if (enabled) 1f else 0.5f
    Modifier.clip(shape)
        .background(
            Brush.linearGradient(
                listOf(p.card1.copy(alpha = 0.42f * a), p.card3.copy(alpha = 0.6f * a)),
                Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY),
            )
        )
        .border(1.dp, p.wash.copy(alpha = (if (p.light) 0.22f else 0.14f) * a), shape)
        // 1px top highlight, inset by half the height so it stays clear of rounded ends.
        .drawBehind {
            // The line is inset by half the height at each end. At 200×40 px it runs from x = 20
            // to x = 180, 1px below the top.
            drawLine(
                Color.White.copy(alpha = (if (p.light) 0.7f else 0.10f) * a),
                Offset(size.height / 2f, 1f), Offset(size.width - size.height / 2f, 1f),
                1f,
            )
        }
}

/**
 * A dropdown menu panel anchored below its parent via [BelowAnchor], drawn with the
 * glass fill + accent edge so it follows the skin.
 */
@Composable
fun LpDropdownMenu(expanded: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While collapsed, no popup is composed at all.
    if (!expanded) return
    val shape = Skin.panel
    // Captured here, in the caller's composition, because the popup body cannot see the caller's
    // scoped value.
    val sc = Look.scoped
    // A focusable popup takes focus and reports outside clicks and back presses through onDismiss.
    Popup(BelowAnchor, onDismiss, PopupProperties(focusable = true)) {
        // Popup content runs in its own composition, so carry over the caller's
        // scoped palette.
        val prev = Look.scoped; Look.scoped = sc
        // Gap between the anchor and the menu.
        Box(Modifier.padding(8.dp)) {
            // IntrinsicSize.Max sizes the column to its widest item so every item can fill the
            // same width, with 160dp as the floor.
            Column(
                Modifier
                    .shadow(elevation = 6.dp, shape = shape, ambientColor = Color(0x33000000), spotColor = Color(0x66050C20))
                    .clip(shape)
                    .background(Skin.cardBrush)
                    .border(1.dp, Look.palette.accent.copy(alpha = 0.4f), shape)
                    .width(IntrinsicSize.Max)
                    .widthIn(min = 160.dp)
                    .padding(vertical = 6.dp),
                content = content,
            )
        }
        // Restore the caller's scoped palette only after the menu content has composed, so
        // everything inside the popup reads the carried-over palette. Moving this above the Box
        // would leave the content on the previous value.
        Look.scoped = prev
    }
}
