package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Lite rings are drawn at 1/HALF resolution and scaled back up. */
private const val HALF = 2

/**
 * **rings** — perspective rings rushing toward the viewer ([RingKind.TUNNEL])
 * or rising from a horizon point. The same 20-ring recipe is used everywhere:
 *
 *  - ring `k` sits at `d = k/20 + phase`, wrapping at 1.0; the phase starts
 *    at 0.37 and runs one full cycle every 10 s;
 *  - ring `k` breathes on its own `+0.012*sin(t*0.7+k)` sine;
 *  - rings fade in near `d = 0` and out near `d = 1`.
 *
 * `mode == "none"` draws nothing; only `"animated"` moves the rings, and
 * only while neither the app nor the system asks for reduced motion and the
 * app is visible.
 *
 * With [Backdrop.mesh] on, the rings go through one [RingMesh]. Otherwise
 * unit-circle paths are drawn under a transform at half resolution and a
 * layer scales the result back up.
 */
@Composable
fun RingsLayer(kind: RingKind, mode: String, modifier: Modifier = Modifier) {
    if (mode == "none") return
    val shapes = remember(kind) { Array(20) { RingShapes.ring(it, kind) } }

    val animating = mode == "animated" && !reducedMotion() && !systemReducedMotion()
    val animate = animating && AppVisibility.visible

    var phase by remember { mutableFloatStateOf(0.37f) }
    var t by remember { mutableFloatStateOf(0f) }
    // Keyed on animate, so hiding the app or turning on reduced motion cancels the loop. phase and
    // t are remembered, so the rings freeze where they are instead of resetting.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        // Frame gap in ms for the fps cap; 0 means uncapped.
        val gap = if (Backdrop.maxFps > 0) 1000L / Backdrop.maxFps else 0L
        // Low caps sleep between frames instead of skipping them.
        val sleeps = gap > 30L
        // Zero marks "no frame seen yet". The first frame only records its timestamp, so dt never
        // spans the time before the loop started.
        var last = 0L
        while (true) {
            if (sleeps) delay(gap)
            // Uncapped (gap 0) advances on every frame. Capped frames count once 90% of the gap
            // has passed: at maxFps 60 the gap is 16 ms and the threshold is 14.4 ms, so slightly
            // early vsyncs still advance the rings.
            withFrameNanos { now ->
                if (last == 0L) {
                    last = now
                } else if (sleeps || now - last >= gap * 900_000L) {
                    // Clamped to 0.25 s so a long stall or a resume after a pause moves the rings
                    // by at most a quarter second rather than jumping ahead.
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.25f)
                    // dt/10 gives one full cycle every 10 s. For example, 0.95 + 0.1 wraps to
                    // 0.05.
                    phase = (phase + dt / 10f) % 1f
                    t += dt
                    last = now
                }
            }
        }
    }

    val strokeA = Lp.cyan.copy(alpha = if (Look.palette.light) 0.26f else 0.20f)
    val strokeB = Lp.violet.copy(alpha = if (Look.palette.light) 0.22f else 0.18f)

    if (Backdrop.mesh) {
        val mesh = remember(kind) { RingMesh(kind) }
        Canvas(modifier.fillMaxSize().graphicsLayer()) {
            Backdrop.drawn++
            if (kind == RingKind.TUNNEL) meshTunnel(mesh, phase, t, strokeA, strokeB)
            else meshPortal(mesh, phase, t, strokeA, strokeB)
        }
        return
    }

    // Lite: draw at half resolution and let the layer scale it up again —
    // a quarter of the fragment work for a stroke that is blurry at worst.
    // The child is measured at a fixed half size (at least 1 px) and the
    // layer scales it back by 2 from the top-left corner.
    Box(modifier.fillMaxSize().layout { measurable, constraints ->
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        // For example, 1080×1920 is drawn at 540×960. An odd width of 1081 gives 540, which is
        // 1080 once scaled. max(1, …) keeps a zero or one pixel constraint from measuring the
        // child at zero size.
        val half = Constraints.fixed(max(1, w / HALF), max(1, h / HALF))
        val child = measurable.measure(half)
        // Reports the full size to the parent while the child stays at half size.
        layout(w, h) {
            child.placeWithLayer(0, 0) {
                scaleX = 2f; scaleY = 2f
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }) {
    Canvas(Modifier.fillMaxSize()) {
        Backdrop.drawn++
        if (kind == RingKind.TUNNEL) drawTunnel(shapes, phase, t, strokeA, strokeB)
        else drawPortal(shapes, phase, t, strokeA, strokeB)
    }
    }
}

/** Lite tunnel: ellipses converging on a vanishing point above dashed floor lines. */
private fun DrawScope.drawTunnel(shapes: Array<Path>, phase: Float, t: Float, c1: Color, c2: Color) {
    val w = size.width; val h = size.height
    val vp = Offset(w * 0.80f, h * 0.20f)
    val near = Offset(w * 0.45f, h * 0.62f)
    val rMax = max(w, h) * 1.05f
    // Half resolution (see RingsLayer): halved widths come out at 1 dp on screen.
    val sw = 1.dp.toPx() / HALF
    val dash = PathEffect.dashPathEffect(floatArrayOf(10 * sw, 16 * sw))
    // The floor: long dashes converging on the vanishing point.
    for (f in listOf(Offset(0f, h * 0.92f), Offset(w * 0.28f, h * 1.02f), Offset(w * 1.02f, h * 0.90f))) {
        drawLine(c1.copy(alpha = c1.alpha * 0.35f), vp, f, sw, pathEffect = dash)
    }
    val n = shapes.size
    for (k in 0 until n) {
        // For example, k = 3 with phase 0.9 gives 0.15 + 0.9 = 1.05, which wraps to 0.05.
        val d = (k.toFloat() / n + phase) % 1f
        // At d = 1 the radius is 1.15·rMax. At d = 0.5 it is about 0.35·rMax.
        val persp = d.pow(1.7f) * 1.15f                      // foreshortening
        val pos = Offset(vp.x + (near.x - vp.x) * d, vp.y + (near.y - vp.y) * d)
        val breathe = 1f + 0.012f * sin(t * 0.7f + k)
        val rx = rMax * persp * breathe
        // Rings under 2 px are skipped.
        if (rx < 2f) continue
        // The minor axis wobbles around 0.78·rx on its own sine.
        val ry = rx * 0.78f * (1f + 0.01f * sin(t * 0.5f + k * 1.3f))
        // Ramps in over the first 10% of d and out over the last 25%. For example, d = 0.05 gives
        // 0.5 and d = 0.9 gives 0.4.
        val fade = minOf(1f, d / 0.10f) * minOf(1f, (1f - d) / 0.25f)
        // Every sixth ring (k = 0, 6, 12, 18) uses the second colour and a 1.6× stroke.
        val kc = if (k % 6 == 0) c2 else c1
        // Strokes thicken from 0.7× to 1.3× as the ring nears the viewer.
        val wpx = (if (k % 6 == 0) 1.6f else 1f) * sw * (0.7f + 0.6f * d)
        withTransform({
            translate(pos.x, pos.y)
            scale(rx, ry, Offset.Zero)
        }) {
            // The path lives in unit space, so the width is divided by the
            // smaller radius to stay near wpx pixels.
            drawPath(
                shapes[k],
                kc.copy(alpha = kc.alpha * fade),
                style = Stroke(width = wpx / min(rx, ry)),
            )
        }
    }
}

/** Mesh flavour of [drawTunnel]: the same rings batched into one [RingMesh] draw. */
private fun DrawScope.meshTunnel(mesh: RingMesh, phase: Float, t: Float, c1: Color, c2: Color) {
    val w = size.width; val h = size.height
    val vp = Offset(w * 0.80f, h * 0.20f)
    val near = Offset(w * 0.45f, h * 0.62f)
    val rMax = max(w, h) * 1.05f
    // The mesh draws at full resolution, so the stroke is not halved.
    val sw = 1.dp.toPx()
    val dash = PathEffect.dashPathEffect(floatArrayOf(10 * sw, 16 * sw))
    // The floor: long dashes converging on the vanishing point.
    for (f in listOf(Offset(0f, h * 0.92f), Offset(w * 0.28f, h * 1.02f), Offset(w * 1.02f, h * 0.90f))) {
        drawLine(c1.copy(alpha = c1.alpha * 0.35f), vp, f, sw, pathEffect = dash)
    }
    mesh.begin()
    for (k in 0 until 20) {
        val d = (k.toFloat() / 20 + phase) % 1f
        val persp = d.pow(1.7f) * 1.15f
        val pos = Offset(vp.x + (near.x - vp.x) * d, vp.y + (near.y - vp.y) * d)
        val rx = rMax * persp * (1f + 0.012f * sin(t * 0.7f + k))
        val ry = rx * 0.78f * (1f + 0.01f * sin(t * 0.5f + k * 1.3f))
        val fade = minOf(1f, d / 0.10f) * minOf(1f, (1f - d) / 0.25f)
        val every = k % 6 == 0
        val col = (if (every) c2 else c1).let { it.copy(alpha = it.alpha * fade) }
        // Rings under 2 px stay in the mesh but are drawn transparent.
        mesh.ring(
            k, pos.x, pos.y, rx, ry,
            if (rx < 2f) Color.Transparent else col,
            (if (every) 1.6f else 1f) * sw * (0.7f + 0.6f * d),
        )
    }
    mesh.draw(this)
}

/** Lite portal: circles growing as they rise from near the bottom edge. */
private fun DrawScope.drawPortal(shapes: Array<Path>, phase: Float, t: Float, c1: Color, c2: Color) {
    val w = size.width; val h = size.height
    val rMax = max(w, h) * 0.78f
    val sw = 1.dp.toPx() / HALF // half resolution, see RingsLayer
    val n = shapes.size
    for (i in 0 until n) {
        val d = (i.toFloat() / n + phase) % 1f
        val breathe = 1f + 0.012f * sin(t * 0.7f + i)
        // The radius runs from 5% of rMax at d = 0 to rMax at d = 1.
        val r = rMax * (0.05f + 0.95f * d) * breathe
        // Rings under 2 px are skipped.
        if (r < 2f) continue
        val cx = w * 0.5f
        // The centre rises from 0.78·h to 0.42·h as d grows.
        val cy = h * (0.78f - 0.36f * d)
        val fade = minOf(1f, d / 0.10f) * minOf(1f, (1f - d) / 0.30f)
        val kc = if (i % 6 == 0) c2 else c1
        withTransform({
            translate(cx, cy)
            scale(r, r, Offset.Zero)
        }) {
            // The scale is r on both axes, so the width is divided by r to stay near sw pixels.
            drawPath(
                shapes[i],
                kc.copy(alpha = kc.alpha * fade),
                style = Stroke(width = (if (i % 6 == 0) 1.6f else 1f) * sw / r),
            )
        }
    }
}

/** Mesh flavour of [drawPortal] in one batched draw. */
private fun DrawScope.meshPortal(mesh: RingMesh, phase: Float, t: Float, c1: Color, c2: Color) {
    val w = size.width; val h = size.height
    val rMax = max(w, h) * 0.78f
    val sw = 1.dp.toPx()
    mesh.begin()
    // Unlike the tunnel, these stroke widths stay fixed and do not grow with d.
    for (i in 0 until 20) {
        val d = (i.toFloat() / 20 + phase) % 1f
        val r = rMax * (0.05f + 0.95f * d) * (1f + 0.012f * sin(t * 0.7f + i))
        val cy = h * (0.78f - 0.36f * d)
        val fade = minOf(1f, d / 0.10f) * minOf(1f, (1f - d) / 0.30f)
        val every = i % 6 == 0
        val col = (if (every) c2 else c1).let { it.copy(alpha = it.alpha * fade) }
        // Rings under 2 px stay in the mesh but are drawn transparent.
        mesh.ring(
            i, w * 0.5f, cy, r, r,
            if (r < 2f) Color.Transparent else col,
            (if (every) 1.6f else 1f) * sw,
        )
    }
    mesh.draw(this)
}
