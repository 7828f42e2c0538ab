package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Draws the ring set as ONE batched mesh: every point of every ring packed into a single
 * Canvas.drawVertices call. Each point becomes four vertices across the outline, offset
 * along the normal taken from its two neighbouring points; the alpha ramps to zero on the
 * outer pair so the edges stay smooth.
 */
internal class RingMesh(kind: RingKind) {
    private val pts: Array<FloatArray> = Array(RingShapes.N) { RingShapes.points(it, kind) }
    private val closed = kind == RingKind.TUNNEL
    private val total = pts.sumOf { it.size / 2 }
    private val sx = FloatArray(pts.maxOf { it.size / 2 })      // reused scratch
    private val sy = FloatArray(sx.size)
    private val pos = ArrayList<Offset>(total * 4)
    private val cols = ArrayList<Color>(total * 4)
    /** White paint handed to drawContext.canvas.drawVertices. */
    val paint = Paint().apply { color = Color.White }

    /** Triangle index list over the packed rings: three quads between the four vertices
     *  of each point and those of the next point. */
    private val indices: List<Int> = buildList {
        var base = 0
        for (p in pts) {
            val n = p.size / 2
            // Closed loops get n quads, the last one wrapping back to point 0; open arches get n −
            // 1.
            for (i in 0 until if (closed) n else n - 1) {
                val a = base + 4 * i; val b = base + 4 * ((i + 1) % n)
                for (k in 0 until 3) {
                    add(a + k); add(a + k + 1); add(b + k)
                    add(a + k + 1); add(b + k + 1); add(b + k)
                }
            }
            // Every ring owns exactly 4·n vertex slots here, so ring() must be called once per k,
            // in order 0 until N, between begin() and draw().
            base += 4 * n
        }
    }

    fun begin() { pos.clear(); cols.clear() }

    fun ring(k: Int, cx: Float, cy: Float, rx: Float, ry: Float, color: Color, width: Float) {
        val p = pts[k]; val n = p.size / 2
        if (color.alpha < 0.002f || width <= 0f) {       // pad so the fixed index list still lines up
            repeat(4 * n) { pos.add(Offset.Zero); cols.add(Color.Transparent) }
            return
        }
        for (i in 0 until n) { sx[i] = cx + p[i * 2] * rx; sy[i] = cy + p[i * 2 + 1] * ry }
        // Width 3 gives inner 1 and outer 2: a solid 2-px core plus a 1-px fade on each side.
        val inner = (width / 2f - 0.5f).coerceAtLeast(0f)
        val outer = inner + 1f
        // Below 1 px inner is 0, so thinness shows as lower alpha instead: width 0.5 halves it.
        val faint = color.copy(alpha = color.alpha * min(1f, width))   // 1-px AA ramp
        val clear = color.copy(alpha = 0f)
        for (i in 0 until n) {
            // closed rings wrap around for the neighbours; open arms clamp at the ends
            val a = if (closed) (i - 1 + n) % n else (i - 1).coerceAtLeast(0)
            val b = if (closed) (i + 1) % n else (i + 1).coerceAtMost(n - 1)
            var (ux, uy) = sx[b] - sx[a] to sy[b] - sy[a]
            val len = sqrt(ux * ux + uy * uy)
            // A zero-length tangent is left as is, so the normal is zero and all four vertices
            // collapse onto the point.
            if (len > 1e-6f) { ux /= len; uy /= len }
            val nx = -uy; val ny = ux
            pos.add(Offset(sx[i] - nx * outer, sy[i] - ny * outer)); cols.add(clear)
            pos.add(Offset(sx[i] - nx * inner, sy[i] - ny * inner)); cols.add(faint)
            pos.add(Offset(sx[i] + nx * inner, sy[i] + ny * inner)); cols.add(faint)
            pos.add(Offset(sx[i] + nx * outer, sy[i] + ny * outer)); cols.add(clear)
        }
    }

    fun draw(scope: DrawScope) {
        // Positions double as texture coordinates; Modulate against the white paint keeps the
        // vertex colours.
        scope.drawContext.canvas.drawVertices(
            Vertices(VertexMode.Triangles, pos, pos, cols, indices), BlendMode.Modulate, paint)
    }
}
