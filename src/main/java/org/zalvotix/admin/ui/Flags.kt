package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect

/**
 * Small inline-drawn country flags (no image assets), painted straight into a DrawScope.
 * Painters are looked up by country name; countries without one get null (no flag shown).
 * Covers a set of European countries plus the US, Canada, Australia, Singapore, India, Japan, Costa Rica and
 * Saint Kitts and Nevis. Designs are simplified (exact proportions/shades not critical at flag size): the
 * Union Jack is a diagonal-cross approximation; the maple leaf, stars and emblems are reduced to basic shapes.
 */
object Flags {
    private val Blue = Color(0xFF0A3A8C)
    private val Red = Color(0xFFD52B1E)
    private val White = Color(0xFFF7F7F7)
    private val Gold = Color(0xFFFFCC00)
    private val Green = Color(0xFF009246)
    private val Black = Color(0xFF1A1A1A)

    private val draw: Map<String, DrawScope.() -> Unit> = mapOf(
        "France" to { bands(listOf(Color(0xFF0055A4), White, Color(0xFFEF4135)), vertical = true) },
        "Germany" to { bands(listOf(Black, Color(0xFFDD0000), Gold)) },
        "Italy" to { bands(listOf(Green, White, Color(0xFFCE2B37)), vertical = true) },
        "Ireland" to { bands(listOf(Color(0xFF169B62), White, Color(0xFFFF883E)), vertical = true) },
        "Belgium" to { bands(listOf(Black, Color(0xFFFDDA24), Color(0xFFEF3340)), vertical = true) },
        "Netherlands" to { bands(listOf(Color(0xFFAE1C28), White, Color(0xFF21468B))) },
        "Austria" to { bands(listOf(Color(0xFFED2939), White, Color(0xFFED2939))) },
        "Poland" to { bands(listOf(White, Color(0xFFDC143C))) },
        "Lithuania" to { bands(listOf(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D))) },
        "Spain" to { bands(listOf(Color(0xFFAA151B), Color(0xFFF1BF00), Color(0xFFF1BF00), Color(0xFFAA151B))) },
        "Portugal" to {
            drawRect(color = Color(0xFFDA291C)); drawRect(color = Color(0xFF046A38), size = Size(size.width * 0.4f, size.height))
            // The disc is centred on the green/red boundary at 40% of the width.
            drawCircle(color = Color(0xFFFFE900), radius = size.height * 0.2f, center = Offset(size.width * 0.4f, size.height / 2))
        },
        "Finland" to { nordic(White, Color(0xFF002F6C)) },
        "Sweden" to { nordic(Color(0xFF006AA7), Color(0xFFFECC02)) },
        "Denmark" to { nordic(Color(0xFFC8102E), White) },
        "Norway" to { nordic(Color(0xFFBA0C2F), White, Color(0xFF00205B)) },
        "Iceland" to { nordic(Color(0xFF02529C), White, Color(0xFFDC1E35)) },
        "Switzerland" to {
            drawRect(color = Red)
            // The two rectangles, 0.2h thick and 0.6h long, overlap at the centre to form the
            // cross.
            val t = size.height * 0.2f; val l = size.height * 0.6f; val c = center
            drawRect(color = White, topLeft = Offset(c.x - t / 2, c.y - l / 2), size = Size(t, l))
            drawRect(color = White, topLeft = Offset(c.x - l / 2, c.y - t / 2), size = Size(l, t))
        },
        "United Kingdom" to { union() },                                            // Union Jack (diagonal approximation)
        "United States" to {
            for (i in 0 until 13) drawRect(color = if (i % 2 == 0) Color(0xFFB22234) else White, topLeft = Offset(0f, size.height * i / 13), size = Size(size.width, size.height / 13 + 0.5f))
            // The canton spans the top seven of the thirteen stripes.
            val cw = size.width * 0.42f; val ch = size.height * 7 / 13
            drawRect(color = Color(0xFF3C3B6E), size = Size(cw, ch))
            // Stars are drawn as white dots on a 3 × 4 grid inside the canton.
            for (r in 0 until 3) for (k in 0 until 4) drawCircle(color = White, radius = size.height * 0.035f, center = Offset(cw * (k + 0.75f) / 4.5f, ch * (r + 0.6f) / 3.2f))
        },
        "Canada" to {
            drawRect(color = White)
            drawRect(color = Red, size = Size(size.width / 4, size.height))
            // The extra 0.5 px keeps a seam from showing at the right edge.
            drawRect(color = Red, topLeft = Offset(size.width * 3 / 4, 0f), size = Size(size.width / 4 + 0.5f, size.height))
            val c = center; val s = size.height * 0.3f
            val leaf = Path().apply {
                moveTo(c.x, c.y - s); lineTo(c.x + s * 0.9f, c.y + s * 0.15f); lineTo(c.x + s * 0.15f, c.y + s * 0.35f)
                lineTo(c.x + s * 0.1f, c.y + s); lineTo(c.x - s * 0.1f, c.y + s); lineTo(c.x - s * 0.15f, c.y + s * 0.35f)
                lineTo(c.x - s * 0.9f, c.y + s * 0.15f); close()
            }
            drawPath(leaf, Red)
        },
        "Australia" to {                                                            // Union Jack canton (top-left quarter) + stars
            drawRect(color = Color(0xFF012169))
            union(size.width / 2, size.height / 2)
            listOf(Offset(0.25f, 0.75f), Offset(0.75f, 0.25f), Offset(0.62f, 0.55f), Offset(0.88f, 0.48f), Offset(0.76f, 0.82f))
                .forEach { o -> drawCircle(color = White, radius = size.height * (if (o.x == 0.25f) 0.09f else 0.05f), center = Offset(size.width * o.x, size.height * o.y)) }
        },
        "Singapore" to { bands(listOf(Color(0xFFEF3340), White)); drawCircle(color = White, radius = size.height * 0.17f, center = Offset(size.width * 0.2f, size.height * 0.25f)); drawCircle(color = Color(0xFFEF3340), radius = size.height * 0.15f, center = Offset(size.width * 0.25f, size.height * 0.25f)) },
        "India" to { bands(listOf(Color(0xFFFF9933), White, Color(0xFF138808))); drawCircle(color = Color(0xFF000080), radius = size.height * 0.12f, center = center, style = Stroke(width = size.height * 0.04f)) },
        "Costa Rica" to { bands(listOf(Color(0xFF002B7F), White, Color(0xFFCE1126), Color(0xFFCE1126), White, Color(0xFF002B7F))) },
        "Saint Kitts and Nevis" to {                                                // green/red split field, yellow-edged black band, two white stars
            val g = Color(0xFF009E49); val r = Color(0xFFCE1126); val y = Color(0xFFFCD116)
            drawRect(color = g)
            // This triangle fills the lower-right half, so the green field shows only above the
            // diagonal.
            val dia = Path().apply { moveTo(size.width, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
            drawPath(dia, r)
            // Yellow is drawn first and wider, then black on top, leaving a 0.1 × height yellow
            // edge on each side of the black band.
            drawBand(size.height * 0.62f, y); drawBand(size.height * 0.42f, Color(0xFF000000))
            listOf(Offset(0.38f, 0.64f), Offset(0.62f, 0.36f)).forEach { o -> drawCircle(color = White, radius = size.height * 0.07f, center = Offset(size.width * o.x, size.height * o.y)) }
        },
        "Japan" to { drawRect(color = White); drawCircle(color = Color(0xFFBC002D), radius = size.height * 0.3f, center = center) },
    )

    /** Whether a flag painter exists for [country]. */
    fun has(country: String?) = country != null && draw.containsKey(country)

    /** Flag painter for [country]; null when undrawn (no flag shown). */
    internal fun painter(country: String): (DrawScope.() -> Unit)? = draw[country]

    /**
     * Each band is 0.5 px longer than its share so it overlaps the next and no hairline gap shows
     * at fractional seams. With width 100 and three colours, the bands start at 0, 33.3 and 66.7
     * and are each 33.8 wide.
     */
    private fun DrawScope.bands(colors: List<Color>, vertical: Boolean = false) {
        val n = colors.size
        colors.forEachIndexed { i, c ->
            if (vertical) drawRect(color = c, topLeft = Offset(size.width * i / n, 0f), size = Size(size.width / n + 0.5f, size.height))
            else drawRect(color = c, topLeft = Offset(0f, size.height * i / n), size = Size(size.width, size.height / n + 0.5f))
        }
    }

    /** Nordic cross: field + cross (offset toward the hoist), with an optional narrower inner cross
     *  drawn on top (Norway, Iceland). */
    private fun DrawScope.nordic(field: Color, cross: Color, inner: Color? = null) {
        drawRect(color = field)
        // The upright bar is centred at 36% of the width, which shifts the cross toward the hoist.
        val t = size.height * 0.26f
        val x = size.width * 0.36f
        fun cross(k: Color, w: Float) {
            drawRect(color = k, topLeft = Offset(x - w / 2, 0f), size = Size(w, size.height))
            drawRect(color = k, topLeft = Offset(0f, size.height / 2 - w / 2), size = Size(size.width, w))
        }
        // The inner cross uses the same centre lines, so on Norway and Iceland a 0.07 × height rim
        // of the outer colour shows on each side.
        cross(cross, t)
        if (inner != null) cross(inner, size.height * 0.12f)
    }

    /** Union Jack in the top-left region (w × h) with a simplified white/red diagonal cross. */
    private fun DrawScope.union(w: Float = size.width, h: Float = size.height) {
        drawRect(color = Color(0xFF012169), size = Size(w, h))
        // diagonals (white, red thinner on top), then the upright cross, all clipped to this region
        clipRect(0f, 0f, w, h) {
            val t = h * 0.2f
            drawLine(White, Offset(0f, 0f), Offset(w, h), strokeWidth = t)
            drawLine(White, Offset(w, 0f), Offset(0f, h), strokeWidth = t)
            drawLine(Red, Offset(0f, 0f), Offset(w, h), strokeWidth = t / 3)
            drawLine(Red, Offset(w, 0f), Offset(0f, h), strokeWidth = t / 3)
            // white cross band across the whole region
            drawRect(White, Offset(w / 2 - h * 0.17f, 0f), Size(h * 0.34f, h))
            drawRect(White, Offset(0f, h / 2 - h * 0.17f), Size(w, h * 0.34f))
            // red cross centered on its white band
            drawRect(Red, Offset(w / 2 - h * 0.1f, 0f), Size(h * 0.2f, h))
            drawRect(Red, Offset(0f, h / 2 - h * 0.1f), Size(w, h * 0.2f))
        }
    }

    /**
     * The parameter y is the stroke width, not a position. The band always runs corner to corner,
     * from bottom-left to top-right.
     */
    private fun DrawScope.drawBand(y: Float, c: Color) =
        drawLine(color = c, start = Offset(0f, size.height), end = Offset(size.width, 0f), strokeWidth = y)
}
