package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lets a company brand the console.
 *
 * You give the company a colour. We derive the rest.
 *
 * Primary is what they said. Exception: when their primary is too light to wear
 * white text on, we darken it along its OWN hue until it is.
 */
class BrandTheme private constructor(
    val primary: Color?,
    val accent: Color?,
    val background: Color?,
) {

    /** True when the company set no colour at all. */
    fun isEmpty(): Boolean = primary == null && accent == null && background == null

    /** Shift a background-family colour toward the brand background, by `w` (0..1). */
    private fun mixBackground(x: Color, w: Float): Color = Palette.mix(x, background!!, w)

    /** Lays the brand over [p]; returns [p] unchanged when no colour is set. */
    fun over(p: Palette): Palette {
        if (isEmpty()) return p

        // Their primary, darkened along its own hue until white text on it reads.
        var ppA = p.primaryFrom
        var ppB = p.primaryTo
        if (primary != null) {
            val h = Palette.hueOf(primary)
            val s = sat(primary)
            var l = light(primary)
            ppA = primary
            // Steps lightness down by 0.02 until white text reaches 4.5 or lightness hits 0.10. A
            // primary that already passes keeps its exact given value. From 0.60 this is at most
            // 25 steps.
            while (Palette.contrast(Color.White, ppA) < 4.5f && l > 0.10f) {
                l -= 0.02f
                ppA = Palette.hsl(h, s, l)
            }
            // +14° and a little darker: the gradient's second stop.
            ppB = Palette.hsl(h + 14f, s * 0.97f, (l - 0.07f).coerceAtLeast(0.08f))
        }

        // Accent, made readable against card3; the second colour is its hue turned by 55°.
        val accA = if (accent != null) readable(accent, if (background != null && !p.light) mixBackground(p.card3, 0.60f) else p.card3, p.light) else p.accent
        val accB = if (accent != null) Palette.hsl(Palette.hueOf(accA) + 55f, 0.8f, if (p.light) 0.40f else 0.72f) else p.second

        // A brand accent clears the portal colours.
        val portalA = if (accent != null) null else p.portalA
        val portalB = if (accent != null) null else p.portalB
        val portalBg0 = if (accent != null) null else p.portalBg0
        val portalBg1 = if (accent != null) null else p.portalBg1

        // Mix their background INTO the dark surfaces. Light palettes are not touched.
        val card3 = if (background != null && !p.light) mixBackground(p.card3, 0.60f) else p.card3
        val card2 = if (background != null && !p.light) mixBackground(p.card2, 0.45f) else p.card2
        val card1 = if (background != null && !p.light) mixBackground(p.card1, 0.30f) else p.card1
        // bg layers take the brand background hardest.
        val bg3 = if (background != null && !p.light) mixBackground(p.bg3, 0.85f) else p.bg3
        val bg2 = if (background != null && !p.light) mixBackground(p.bg2, 0.60f) else p.bg2
        val bg1 = if (background != null && !p.light) mixBackground(p.bg1, 0.45f) else p.bg1

        return Palette(
            p.id, p.name, accA, accB, ppA, ppB,
            card1, card2, card3, bg1, bg2, bg3,
            p.blob1, p.blob2, p.blob3,
            // artSecond follows the derived second colour when an accent is set.
            if (accent != null) accB else p.artSecond,
            p.group, p.savedName, p.light, p.ink, p.muted, p.faint, p.strong,
            p.green, p.amber, p.red, p.violet, p.violetText, p.redText,
            p.okFrom, p.okTo, p.dangerFrom, p.dangerTo,
            portalA, portalB, p.portalMode, portalBg0, portalBg1,
        )
    }

    /**
     * HSL lightness is the mean of the largest and smallest channel, so pure red (1, 0, 0) gives
     * 0.5.
     */
    private fun light(c: Color) = (max(c.red, max(c.green, c.blue)) + min(c.red, min(c.green, c.blue))) / 2f

    private fun sat(c: Color) = run {
        val mx = max(c.red, max(c.green, c.blue))
        val mn = min(c.red, min(c.green, c.blue))
        val l = (mx + mn) / 2f
        // Grey gives 0. The divisor is floored at 0.01 so colours near white or black don't divide
        // by zero.
        if (mx == mn) 0f else ((mx - mn) / (1f - abs(2f * l - 1f)).coerceAtLeast(0.01f)).coerceIn(0f, 1f)
    }

    /**
     * Steps the colour's lightness (down on light themes, up on dark ones) until
     * it clears 4.5 against [bg], for at most 16 steps.
     */
    private fun readable(c: Color, bg: Color, lightTheme: Boolean): Color {
        val h = Palette.hueOf(c)
        val s = sat(c).coerceIn(0.30f, 0.95f)
        var l = light(c)
        var out = c
        var n = 0
        // At most 16 steps of 0.04, and lightness is clamped to 0.12..0.85, so the result can
        // still fall short of 4.5. A colour that already passes is returned unchanged.
        while (Palette.contrast(out, bg) < 4.5f && n < 16) {
            l = if (lightTheme) (l - 0.04f).coerceAtLeast(0.12f) else (l + 0.04f).coerceAtMost(0.85f)
            out = Palette.hsl(h, s, l)
            n++
        }
        return out
    }

    companion object {
        /** Ticks when the brand changes. */
        var rev = 0
            /**
             * Only the setter of current bumps rev, so comparing rev shows whether the brand
             * changed.
             */
            private set

        /** App-wide. Null means we wear our own. */
        var current: BrandTheme? = parse("")
            set(v) { field = v; rev++ }

        /** Tolerant of empty, malformed and partial input; null when no colour survives. */
        fun parse(json: String): BrandTheme? {
            if (json.isBlank()) return null
            // Malformed JSON and non-object JSON both give null, since the failed cast is caught
            // too.
            val o = runCatching { Json.parseToJsonElement(json) as JsonObject }.getOrNull() ?: return null
            fun col(k: String): Color? {
                val v = (o[k] as? JsonPrimitive)?.contentOrNull ?: return null
                // Only a whole "#" plus six hex digits is kept, so "#fff" drops just that key.
                if (!Regex("#[0-9a-fA-F]{6}").matches(v)) return null
                return Palette.parseHex(v)
            }
            val t = BrandTheme(col("primary"), col("accent"), col("background"))
            // If every key was dropped, the result is null, the same as no brand.
            return if (t.isEmpty()) null else t
        }

        fun apply(p: Palette): Palette = current?.over(p) ?: p
    }
}
