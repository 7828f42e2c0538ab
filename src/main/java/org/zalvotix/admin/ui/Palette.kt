package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import org.zalvotix.admin.model.ServerTheme
import kotlin.math.pow

fun portalSpec(p: Palette, pr: PortalPrefs): PortalSpec {
    var acc: Color
    var acc2: Color
    var blend: Float
    var bg0: Color
    var bg1: Color
    if (p.portalA != null) {
        acc = p.portalA
        // With no portalB, both accents are portalA.
        acc2 = p.portalB ?: p.portalA
        blend = p.portalMode
        bg0 = p.portalBg0 ?: p.bg1
        bg1 = p.portalBg1 ?: p.bg2
    } else {
        val h = Palette.hueOf(p.accent)
        acc = p.accent
        // The second accent sits 40 degrees of hue past the accent, e.g. hue 200 gives 240.
        acc2 = Palette.hsl(h + 40f, 0.85f, 0.68f)
        blend = 1f
        bg0 = Palette.hsl(h, 0.7f, 0.165f)
        bg1 = Palette.hsl(h, 0.68f, 0.29f)
    }
    if (pr.colors == "custom") {
        acc = Palette.parseHex(pr.color1) ?: acc
        // Without a parseable second colour, it is derived from acc here, which may already be the
        // custom first colour.
        acc2 = Palette.parseHex(pr.color2) ?: Palette.hsl(Palette.hueOf(acc) + 40f, 0.85f, 0.68f)
    }
    // The prefs' blend overrides the palette; any other value keeps portalMode or the default 1f.
    blend = when (pr.blend) {
        "single" -> 0f
        "radial" -> 1f
        "drift" -> 4f
        else -> blend
    }
    return PortalSpec(acc, acc2, blend, pr.speed, bg0, bg1)
}

// Runs `content` with the server's palette as Look.scoped, or with no scoped palette when
// the settings ask for app colours. With `page = true` the palette is also set as
// Look.page, stays scoped after `content` returns, and is released from Look when the
// page leaves composition; otherwise the previous scoped palette is restored.
@Composable
fun ServerLook(c: Controller, s: Server, page: Boolean = false, content: @Composable () -> Unit) {
    // Rebuilt only when the paired theme changes.
    val palette = remember(s.paired?.theme) { Palette.forServer(s.paired?.theme) }
    val active = if (c.settings.serverColours == "app") null else palette
    if (page) Look.page = active
    if (active == null) {
        val prev = Look.scoped
        Look.scoped = null
        content()
        if (!page) Look.scoped = prev
        return
    }
    // Keyed on active, so a changed palette releases the old one from Look.
    if (page) DisposableEffect(active) { onDispose { Look.release(active) } }
    val prev = Look.scoped
    Look.scoped = active
    content()
    if (!page) Look.scoped = prev
}

// BoxWithConstraints runs its content later than the caller, so the caller's scoped
// palette is captured here and reapplied around the content, then restored.
@Composable
fun LookBoxWithConstraints(
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val sc = Look.scoped
    BoxWithConstraints(modifier) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

// A Dialog is composed outside the caller's tree, so its content runs with the
// caller's scoped palette (sc). While it is shown it counts as an open overlay.
@Composable
fun LookDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    val sc = Look.scoped
    // Keyed on Unit, so the count rises once per shown dialog, not per recomposition.
    DisposableEffect(Unit) {
        OpenOverlays.count++
        onDispose { OpenOverlays.count-- }
    }
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

/**
 * A named set of colours for the app's surfaces, text and gradients.
 */

class Palette(
    val id: String,
    val name: String,
    val accent: Color,
    val second: Color,        // the accent's partner colour
    val primaryFrom: Color,   // solid action gradient
    val primaryTo: Color,
    val card1: Color, val card2: Color, val card3: Color,   // surfaces
    val bg1: Color, val bg2: Color, val bg3: Color,         // background gradient
    val blob1: Color, val blob2: Color, val blob3: Color,   // background blooms
    val artSecond: Color = second,  // defaults to `second`
    val group: String = "Dark",   // which family this belongs to
    val savedName: String = "",
    val light: Boolean = false,   // whether the surfaces are light, so text and strokes invert
    /**
     * Text, status and fill colours, per palette.
     */
    val ink: Color = 0xFFE6EDF7.toInt().toLong().let { Color(it) },
    val muted: Color = 0xFFC4CFE0.toInt().toLong().let { Color(it) },
    val faint: Color = 0xFFB6C2D6.toInt().toLong().let { Color(it) },
    val strong: Color = Color.White,
    val green: Color = 0xFF34D399.toInt().toLong().let { Color(it) },
    val amber: Color = 0xFFFBBF24.toInt().toLong().let { Color(it) },
    val red: Color = 0xFFF87171.toInt().toLong().let { Color(it) },
    val violet: Color = 0xFF8B5CF6.toInt().toLong().let { Color(it) },
    val violetText: Color = 0xFFCFC2FF.toInt().toLong().let { Color(it) },
    val redText: Color = 0xFFFCA5A5.toInt().toLong().let { Color(it) },
    val okFrom: Color = 0xFF19B37A.toInt().toLong().let { Color(it) },
    val okTo: Color = 0xFF0E7F6A.toInt().toLong().let { Color(it) },
    val dangerFrom: Color = 0xFFE5484D.toInt().toLong().let { Color(it) },
    val dangerTo: Color = 0xFF9B1C3A.toInt().toLong().let { Color(it) },
    /**
     * Optional portal colours; null when unset.
     */
    val portalA: Color? = null,
    val portalB: Color? = null,
    val portalMode: Float = 0f,
    val portalBg0: Color? = null,
    val portalBg1: Color? = null,
) {
    // Infinite offsets stretch the gradient to the drawn area, running from the bottom-left to the
    // top-right corner.
    val cardBrush: Brush = Brush.linearGradient(
        listOf(card3, mix(card3, card2, .55f), mix(card2, card1, .75f)),
        start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f),
    )
    val topicBrush: Brush = Brush.linearGradient(
        listOf(card3, card2, card1),
        start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f),
    )
    val edgeBrush: Brush = Brush.linearGradient(
        listOf(accent.copy(alpha = .6f), accent.copy(alpha = .2f), accent.copy(alpha = .4f)),
    )
    val primaryBrush: Brush = Brush.linearGradient(
        listOf(primaryFrom, primaryTo),
        start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
    )

    /** What a faint inset or stroke is built from: white on dark, ink on light. */
    val wash: Color get() = if (light) ink else Color.White

    /** A faint inset on the surface. */
    val inset: Color get() = wash.copy(alpha = if (light) .06f else .08f)
    val insetEdge: Color get() = wash.copy(alpha = if (light) .18f else .14f)
    /** A text field's resting fill. */
    val field: Color get() = if (light) Color.White.copy(alpha = .78f) else Color.White.copy(alpha = .07f)
    val fieldEdge: Color get() = wash.copy(alpha = if (light) .32f else .2f)

    /** A hairline stroke that reads on either family. */
    val border: Color get() = wash.copy(alpha = if (light) .18f else .14f)

    /** A neutral dim fill. */
    val dim: Color get() = if (light) ink.copy(alpha = .07f) else Color(0x33050816)

    /** Accent tints that follow `light`. */
    val gold: Color get() = if (light) 0xFF8A5A00.toInt().toLong().let { Color(it) }
        else 0xFFE8B84A.toInt().toLong().let { Color(it) }
    val privateTint: Color get() = if (light) 0xFF5B21B6.toInt().toLong().let { Color(it) }
        else 0xFFCDBFFF.toInt().toLong().let { Color(it) }

    /**
     * Text on a solid fill; white regardless of `light`.
     */
    val onFill: Color get() = Color.White

    val accentSoft: Color get() = accent.copy(alpha = .15f)
    // Halfway between card3 and card2, and opaque because mix drops alpha.
    val surface: Color get() = mix(card3, card2, .5f)

    companion object {
        private fun opaqueColor(hex: Long): Color = Color(0xFF000000L or hex)
        private fun fromRgba(r: Int, g: Int, b: Int, a: Float): Color =
            Color(r / 255f, g / 255f, b / 255f, a)

        /** The default palette, an alias for Ocean. */
        val NIGHT: Palette get() = ThemeCatalog.OCEAN

        /** All built-in palettes. */
        val presets: List<Palette> get() = ThemeCatalog.all

        /**
         * Looks a preset up by id, accepting older ids:
         *   "nebula"            -> "violet"
         *   "glass"             -> "ocean"
         *   "night-glass"       -> "ocean"
         *   "night-<palette>"   -> "<palette>"
         *   "night-<palette>_1" -> "<palette>"
         * An empty or unknown id resolves to null.
         */
        fun byId(id: String?): Palette? {
            // Null, blank and differently cased ids all normalise here, so " Ocean " matches
            // "ocean".
            val key = id?.trim()?.lowercase().orEmpty()
            if (key.isEmpty()) return null
            val canonical = when (key) {
                "nebula" -> "violet"
                "glass" -> "ocean"
                "night-glass" -> "ocean"
                else -> key.removePrefix("night-").substringBefore('_')
            }
            return presets.find { it.id == canonical }
        }

        /**
         * Resolves a persisted theme: a valid custom hex wins, else the named preset, else
         * [NIGHT].
         */
        fun of(preset: String, custom: String?): Palette {
            // A valid custom colour overrides the preset even when the preset id is known. An
            // invalid one falls through to the preset.
            parseHex(custom)?.let { return derive(it) }
            return byId(preset) ?: NIGHT
        }

        /**
         * Parses "#RRGGBB" (or "RRGGBB") into an opaque Color. Returns null unless the rest
         * is six characters that parse as hex.
         */
        fun parseHex(s: String?): Color? {
            val trimmed = s?.trim()?.removePrefix("#") ?: return null
            if (trimmed.length != 6) return null
            // opaqueColor forces alpha to 0xFF, so "#000000" is opaque black.
            return trimmed.toLongOrNull(16)?.let(::opaqueColor)
        }

        /** The inverse of [parseHex]: "#RRGGBB" for an opaque [Color]. */
        fun hex(c: Color): String {
            fun channel(v: Float): String =
                (v * 255f + 0.5f).toInt().coerceIn(0, 255).toString(16).padStart(2, '0')
            return "#" + channel(c.red) + channel(c.green) + channel(c.blue)
        }

        /**
         * The WCAG relative luminance that [contrast] divides with.
         */
        fun lum(c: Color): Float {
            fun channel(v: Float) = if (v <= 0.03928f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
            return 0.2126f * channel(c.red) + 0.7152f * channel(c.green) + 0.0722f * channel(c.blue)
        }

        /** WCAG contrast ratio between two opaque colours (1:1 identical, 21:1 max). */
        fun contrast(a: Color, b: Color): Float {
            val x = lum(a)
            val y = lum(b)
            // The 0.05 terms keep black finite: white on black gives 1.05 / 0.05 = 21.
            return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f)
        }

        /**
         * HSL (h in degrees, s and l as 0..1) to an opaque [Color]. See [hueOf] for the hue
         * of a colour.
         */
        fun hsl(h: Float, s: Float, l: Float): Color {
            // Wraps any hue into 0..360, e.g. 350 + 55 = 405 → 45 and -30 → 330. This lets derive
            // add offsets freely.
            val hh = ((h % 360f) + 360f) % 360f
            val c = (1f - kotlin.math.abs(2f * l - 1f)) * s
            val x = c * (1f - kotlin.math.abs(((hh / 60f) % 2f) - 1f))
            val m = l - c / 2f
            val (r, g, b) = when {
                hh < 60f -> Triple(c, x, 0f)
                hh < 120f -> Triple(x, c, 0f)
                hh < 180f -> Triple(0f, c, x)
                hh < 240f -> Triple(0f, x, c)
                hh < 300f -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
            return Color(
                (r + m).coerceIn(0f, 1f), (g + m).coerceIn(0f, 1f), (b + m).coerceIn(0f, 1f), 1f,
            )
        }

        /** Hue in degrees, 0 for an achromatic colour. */
        fun hueOf(c: Color): Float {
            val max = maxOf(c.red, c.green, c.blue)
            val min = minOf(c.red, c.green, c.blue)
            val d = max - min
            if (d == 0f) return 0f
            // Exact float equality picks the channel. On a tie, red wins, then green.
            val h = when (max) {
                // When green < blue this is negative. The +360 below wraps it, e.g. -1 sextant →
                // -60 → 300°.
                c.red -> ((c.green - c.blue) / d) % 6f
                c.green -> (c.blue - c.red) / d + 2f
                else -> (c.red - c.green) / d + 4f
            }
            return ((h * 60f) + 360f) % 360f
        }

        /**
         * Resolves a server's theme: a known preset id first, else a palette derived from
         * its accent, else null.
         */
        fun forServer(t: ServerTheme?): Palette? {
            // Order: a known preset id, then the accent. A missing or invalid accent yields null,
            // not NIGHT.
            if (t == null) return null
            byId(t.id)?.let { return it }
            val accent = parseHex(t.accent) ?: return null
            // Lighten a low-contrast accent in small steps, at most 12, keeping its hue.
            var acc = accent
            var budget = 12
            // Checking the budget first means contrast is never computed once the 12 steps are
            // spent. The target is 4.5:1 against a dark shade of the accent's own hue at lightness
            // 0.08, close to the derived card3 and bg3.
            while (budget-- > 0 && contrast(acc, hsl(hueOf(acc), 0.6f, 0.08f)) < 4.5f) {
                val maxC = maxOf(acc.red, acc.green, acc.blue); val minC = minOf(acc.red, acc.green, acc.blue)
                val l = (maxC + minC) / 2f
                // HSL saturation from max and min. The 0.01 floor keeps the division finite near
                // lightness 0 or 1. A grey accent gets s 0 and hue 0 here, and the 0.3 minimum
                // below then tints it toward red.
                val s = if (maxC == minC) 0f else (maxC - minC) / maxOf(1f - kotlin.math.abs(2f * l - 1f), 0.01f)
                // Raise the lightness by a small step, capped so an already-light accent
                // cannot overflow.
                acc = hsl(hueOf(acc), s.coerceIn(0.3f, 0.9f), minOf(l + 0.06f, 0.8f))
            }
            // derive takes its hue from the lightened colour, which keeps the hue, or moves it to
            // 0 for grey.
            return derive(acc)
        }

        /**
         * Everything a gradient needs, from one custom accent colour.
         */
        fun derive(accent: Color): Palette {
            val h = hueOf(accent)
            val s = 0.8f
            // Darken the primary stop until white text on it passes 4.5:1, down to 0.10.
            var l = 0.36f
            var from = hsl(h, s, l)
            // Lightness steps down 0.02 at a time from 0.36 and stops near 0.10, so a hue that
            // never reaches 4.5:1 still ends the loop, with the last stop below 4.5:1.
            while (contrast(Color.White, from) < 4.5f && l > 0.10f) { l -= 0.02f; from = hsl(h, s, l) }
            // The second stop is 14° further round the hue and 0.07 darker, never below 0.08. For
            // example, l 0.30 gives 0.23.
            val to = hsl(h + 14f, 0.78f, maxOf(0.08f, l - 0.07f))

            return Palette(
                id = "custom", name = "Your colour",
                accent = accent,
                second = hsl(h + 55f, 0.8f, 0.72f),
                primaryFrom = from, primaryTo = to,
                // Surfaces and background share the accent's hue.
                card1 = hsl(h, 0.50f, 0.24f), card2 = hsl(h, 0.55f, 0.15f), card3 = hsl(h, 0.60f, 0.08f),
                bg1 = hsl(h, 0.60f, 0.10f), bg2 = hsl(h, 0.55f, 0.16f), bg3 = hsl(h, 0.60f, 0.06f),
                blob1 = hsl(h, 0.70f, 0.34f).copy(alpha = .6f),
                blob2 = hsl(h + 20f, 0.6f, 0.36f).copy(alpha = .9f),
                blob3 = hsl(h, 0.60f, 0.20f).copy(alpha = .8f),
            )
        }

        // The result is always opaque, whatever alpha x and y carry.
        fun mix(x: Color, y: Color, t: Float): Color = Color(
            x.red + (y.red - x.red) * t,
            x.green + (y.green - x.green) * t,
            x.blue + (y.blue - x.blue) * t,
            1f,
        )
    }
}
