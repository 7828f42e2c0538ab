package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- material scheme ------------------------------------------------------

// Whether LpCard drops the glass styling and padding; default off.
val LocalFlatCards = compositionLocalOf { false }

private fun scheme(p: Palette): ColorScheme {
    // The base scheme supplies every colour role that is not overridden below.
    val base = if (p.light) lightColorScheme() else darkColorScheme()
    return base.copy(
        primary = p.primaryFrom, onPrimary = Color.White,
        secondary = p.violet, background = p.bg3, onBackground = p.ink,
        surface = p.card3, onSurface = p.ink, surfaceVariant = p.surface,
        onSurfaceVariant = p.muted, error = p.red, outline = p.border,
    )
}

/**
 * An unspecified colour on labelLarge lets the text take the surrounding content colour, such as a
 * button's, instead of a fixed ink.
 */
private fun typeFor(p: Palette): Typography = Typography(
    headlineMedium = TextStyle(color = p.ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp),
    titleLarge = TextStyle(color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    titleMedium = TextStyle(color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    bodyLarge = TextStyle(color = p.ink, fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(color = p.muted, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(color = p.muted, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(color = Color.Unspecified, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
)

/**
 * Overlay a skin's custom fonts onto a base [Typography] — its BODY family on the body/label styles and
 * its TITLE family (falling back to the body family) on the headline/display/title styles. With no
 * resolvable fonts you get [t] back unchanged.
 */
fun withSkinFonts(t: Typography, skin: SkinData?): Typography {
    val bodyFamily = skin?.fontBody?.let { SkinAssets.family(it) }
    val titleFamily = skin?.fontTitle?.let { SkinAssets.family(it) } ?: bodyFamily
    // titleFamily already falls back to bodyFamily, so both are null only when neither font
    // resolves.
    if (bodyFamily == null && titleFamily == null) return t
    // Each style already carries its own size/weight/line-height from the base Typography—only the face
    // is swapped.
    return t.copy(
        displayLarge = t.displayLarge.withTitleFont(titleFamily),
        displayMedium = t.displayMedium.withTitleFont(titleFamily),
        displaySmall = t.displaySmall.withTitleFont(titleFamily),
        headlineLarge = t.headlineLarge.withTitleFont(titleFamily),
        headlineMedium = t.headlineMedium.withTitleFont(titleFamily),
        headlineSmall = t.headlineSmall.withTitleFont(titleFamily),
        titleLarge = t.titleLarge.withTitleFont(titleFamily),
        titleMedium = t.titleMedium.withTitleFont(titleFamily),
        titleSmall = t.titleSmall.withTitleFont(titleFamily),
        bodyLarge = t.bodyLarge.withBodyFont(bodyFamily),
        bodyMedium = t.bodyMedium.withBodyFont(bodyFamily),
        bodySmall = t.bodySmall.withBodyFont(bodyFamily),
        labelLarge = t.labelLarge.withBodyFont(bodyFamily),
        labelMedium = t.labelMedium.withBodyFont(bodyFamily),
        labelSmall = t.labelSmall.withBodyFont(bodyFamily),
    )
}

/** The active skin's TITLE `FontFamily` (falling back to its body font) for text drawn outside the
 *  theme's typography. `null` when no skin is active or it declares no resolvable font. */
fun skinTitleFont(): FontFamily? {
    val skin = BrandSkin.current ?: return null
    // The title name is tried first. A title name that doesn't resolve falls back to the body
    // face.
    return skin.fontTitle?.let { SkinAssets.family(it) } ?: skin.fontBody?.let { SkinAssets.family(it) }
}

/**
 * Apply the active runtime palette AND the active brand skin's fonts (reads [Look] and [BrandSkin]).
 */
@Composable
fun LibreAdminTheme(content: @Composable () -> Unit) {
    val p = Look.palette
    val skin = BrandSkin.current
    val colors = scheme(p)
    // Typography is rebuilt only when the palette or the skin changes. The colour scheme is cheap
    // and is recomputed on every composition.
    val typography = remember(p, skin) { withSkinFonts(typeFor(p), skin) }
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}

/**
 * The backdrop painted full-bleed behind all content.
 *
 * A BRAND SKIN with a `backdrop` image draws it edge-to-edge instead—center-cropped, dimmed by
 * `backdropDim`. No image → the calm gradient. The rings layer is drawn unless the active skin turns
 * `backdropMotion` off.
 */
@Composable
fun NebulaBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val p = Look.palette
    val skin = BrandSkin.current
    val backdrop = skin?.let { sk -> sk.backdrop?.let { path -> SkinAssets.image(path)?.let { it to sk.backdropDim } } }
    if (backdrop != null) {
        val (img, dim) = backdrop
        // This Box's window position, so the image rect can be published to BackdropPlace in window
        // coordinates.
        val at = remember { FloatArray(2) }
        Box(
            modifier = modifier.fillMaxSize().background(p.bg3)
                .onGloballyPositionedBackdrop(at)
                .drawBehind {
                    // Scale by the larger ratio so the image covers the whole box and the overflow
                    // is cropped equally on both sides. For a 1000×800 box and a 500×500 image, k
                    // = 2, the image is drawn 1000×1000 at y = -100, and 100 px is cut from the
                    // top and from the bottom.
                    val k = maxOf(size.width / img.width, size.height / img.height)
                    val w = img.width * k; val h = img.height * k
                    val x = (size.width - w) / 2f; val y = (size.height - h) / 2f
                    drawImage(img, srcOffset = IntOffset.Zero, srcSize = IntSize(img.width, img.height),
                        dstOffset = IntOffset(x.toInt(), y.toInt()), dstSize = IntSize(w.toInt(), h.toInt()),
                        filterQuality = FilterQuality.Medium)
                    // The dim value is used directly as the alpha of a black overlay. Zero or less
                    // draws no overlay.
                    if (dim > 0f) drawRect(Color.Black.copy(alpha = dim))
                    // Rect of the drawn image, offset by this Box's window position.
                    BackdropPlace.rect = Rect(at[0] + x, at[1] + y, at[0] + x + w, at[1] + y + h)
                },
        ) {
            // Rings are drawn above the image and below the content.
            if (skin == null || skin.backdropMotion) RingsLayer(Backdrop.kind, Backdrop.mode)
            content()
        }
        // Stops here so the gradient box below is not composed as well.
        return
    }

    Box(
        modifier = modifier.fillMaxSize().drawBehind { calmGradient(p) },
    ) {
        if (skin == null || skin.backdropMotion) RingsLayer(Backdrop.kind, Backdrop.mode)
        content()
    }
}

/** Capture this composable's window-space origin into [at] (for mapping coords back into the backdrop). */
private fun Modifier.onGloballyPositionedBackdrop(at: FloatArray): Modifier =
    this.onGloballyPositioned {
        val pos = it.positionInWindow()
        at[0] = pos.x; at[1] = pos.y
    }

/** A surface card. [highlight] is passed on to the glass styling. */
@Composable
fun LpCard(
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Flat cards skip the glass styling and padding; otherwise the standard skin-shaped glass card.
    if (LocalFlatCards.current) {
        // Both branches reset LocalGapsOwned to false for the card's children, so no outer value
        // reaches them.
        Column(modifier = modifier.fillMaxWidth()) { CompositionLocalProvider(LocalGapsOwned provides false) { content() } }
    } else {
        Column(modifier = modifier.fillMaxWidth().glass(Skin.card, highlight).padding(18.dp)) { CompositionLocalProvider(LocalGapsOwned provides false) { content() } }
    }
}

/** Small circular icon badge filled with [tint]. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color, size: Dp = 44.dp) {
    Box(
        modifier = Modifier.size(size).iconBoxFill(tint, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(size * 0.5f), tint = chipInk(tint, Look.palette)) }
}

// ---- shared canvas helpers ----

/**
 * The app's base page gradient: bg1 → bg2 → bg3 along a diagonal, with three soft radial glows from the
 * palette's blob colors layered over it.
 */
fun DrawScope.calmGradient(p: Palette) {
    val w = size.width; val h = size.height
    // Sweep along the unit vector at angle [a], with the box's half-extent projected onto it so the
    // three stops span the whole box regardless of aspect ratio.
    val a = 2.8797932657906435 // 165° in radians
    // 0 points up and angles turn clockwise, because screen y grows downward. At 165° the sweep
    // runs mostly down and slightly to the right.
    val dx = kotlin.math.sin(a).toFloat(); val dy = -kotlin.math.cos(a).toFloat()
    // Half the box's extent along the sweep direction, so stop 0 and stop 1 land on opposite
    // corners. For a 400×800 box, dx ≈ 0.259 and dy ≈ 0.966, so half ≈ (103.5 + 772.7) / 2 ≈ 438.
    val half = (kotlin.math.abs(w * dx) + kotlin.math.abs(h * dy)) / 2f
    val c = Offset(w / 2f, h / 2f)
    drawRect(
        Brush.linearGradient(
            0f to p.bg1, 0.46f to p.bg2, 1f to p.bg3,
            start = c - Offset(dx * half, dy * half), end = c + Offset(dx * half, dy * half),
        ),
    )
    // Elliptical via a y-scaled transform around each glow's centre.
    calmGlow(p.blob1, cx = w * 0.9f, cy = 0f, rx = w * 0.55f, ry = h * 0.42f, stop = 0.62f) // top right
    calmGlow(p.blob2, cx = w * 0.04f, cy = h * 0.62f, rx = w * 0.75f, ry = h * 0.65f, stop = 0.68f) // left
    calmGlow(p.blob3, cx = w * 0.6f, cy = h, rx = w * 0.6f, ry = h * 0.45f, stop = 0.7f) // bottom
}

/** One elliptical radial lighting pool: [c] at the centre fading to clear by [stop], drawn inside a
 *  Y-scaled transform so a circle becomes an ellipse of horizontal radius [rx], vertical [ry]. */
private fun DrawScope.calmGlow(c: Color, cx: Float, cy: Float, rx: Float, ry: Float, stop: Float) {
    // Skips empty or zero-size boxes. This avoids dividing by a zero rx and building a gradient
    // with a non-positive radius.
    if (rx <= 0f || ry <= 0f) return
    val centre = Offset(cx, cy)
    // Scaling y by ry/rx around the centre squashes a circle of radius rx into an ellipse rx wide
    // and ry tall. The drawn square is the circle's bounding box before scaling.
    withTransform({ scale(1f, ry / rx, centre) }) {
        drawRect(
            Brush.radialGradient(
                0f to c, stop to Color.Transparent, center = centre, radius = rx,
            ),
            topLeft = Offset(cx - rx, cy - rx), size = Size(rx * 2f, rx * 2f),
        )
    }
}

// Apply the brand BODY face when a skin set one; otherwise leave the style as it is.
private fun TextStyle.withBodyFont(body: FontFamily?): TextStyle =
    if (body != null) copy(fontFamily = body) else this

// Apply the brand TITLE face when a skin set one; otherwise leave the style as it is.
private fun TextStyle.withTitleFont(title: FontFamily?): TextStyle =
    if (title != null) copy(fontFamily = title) else this
