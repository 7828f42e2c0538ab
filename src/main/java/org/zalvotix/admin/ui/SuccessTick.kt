/*
 * Draws an animated success check mark and a card that wraps it with a title. SuccessTick drives
 * one Animatable from 0 to 1, and each draw pass maps that single progress value onto three
 * overlapping phases: the fill, the ring and the check stroke. When either reduced-motion check
 * returns true, progress starts at 1 and never animates. SuccessBox places a smaller SuccessTick
 * above its text inside a rounded, filled container.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Green success check: a filled circle that scales in, a fading ring around it
// and a check stroke drawn on progressively. When reduced motion is on (app
// setting or system), the tick renders fully drawn with no animation.
const val SUCCESS_TICK_MS = 700

/** The circle + stroked check. */
@Composable
fun SuccessTick(size: Dp = 64.dp, modifier: Modifier = Modifier) {
    val reduce = reducedMotion() || systemReducedMotion()
    // The initial value is chosen at first composition, so under reduced motion the first frame
    // already shows the finished tick rather than an empty canvas.
    val progress = remember { Animatable(if (reduce) 1f else 0f) }
    // Keyed on reduce, so the animation only runs when motion is allowed.
    LaunchedEffect(reduce) {
        if (!reduce) {
            progress.animateTo(
                1f,
                animationSpec = tween(SUCCESS_TICK_MS, easing = CubicBezierEasing(0.2f, 0.8f, 0.3f, 1f)),
            )
        }
    }
    val accent = Lp.green

    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Saved" },
    ) {
        // Progress is read inside the draw lambda, so each animation frame only redraws the
        // canvas.
        val p = progress.value
        // Every radius and coordinate below scales from r, half the canvas's shorter side, so the
        // drawing adapts to any size.
        val r = this.size.minDimension / 2f
        val center = center

        // A ring expands and fades out around the fill once progress passes 0.45.
        val ripple = ((p - 0.45f) / 0.55f).coerceIn(0f, 1f)
        // The ring is skipped at ripple 0 and 1, so the settled tick at p = 1 shows no ring. For
        // example, p = 0.725 gives ripple 0.5, radius 1.05r and alpha 0.175.
        if (!reduce && ripple > 0f && ripple < 1f) {
            drawCircle(
                color = accent.copy(alpha = 0.35f * (1f - ripple)),
                radius = r * (0.9f + 0.3f * ripple),
                center = center,
            )
        }

        // Solid circle grows from 0 to ~1.08 over 0..0.4, then settles at 1.0.
        val fillT = (p / 0.4f).coerceIn(0f, 1f)
        // For example, p = 0.2 gives fillT 0.5, scale 0.54 and radius 0.486r. Once fillT reaches
        // 1, the scale drops straight from 1.08 to 1.
        val scale = if (fillT < 1f) fillT * 1.08f else 1f
        drawCircle(color = accent, radius = r * 0.9f * scale, center = center)

        // Check stroke is drawn on progressively over 0.3..1.0.
        val checkT = ((p - 0.3f) / 0.7f).coerceIn(0f, 1f)
        // Drawing is skipped before p = 0.3, when there is no path length yet.
        if (checkT > 0f) {
            val checkPath = Path().apply {
                // The three points are offsets from the center in units of r: a short down-stroke
                // followed by a longer up-stroke.
                moveTo(center.x - r * 0.38f, center.y + r * 0.02f)
                lineTo(center.x - r * 0.1f, center.y + r * 0.30f)
                lineTo(center.x + r * 0.40f, center.y - r * 0.28f)
            }
            val meas = PathMeasure()
            meas.setPath(checkPath, false)
            val partial = Path()
            // Keeps the leading fraction of the path length. For example, p = 0.65 gives checkT
            // 0.5, which draws half the check.
            meas.getSegment(0f, meas.length * checkT, partial, true)
            drawPath(
                path = partial,
                color = Color(0xFF06281B),
                style = Stroke(width = r * 0.17f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/** A green box with the animated check above a "Success" title and an optional line. */
@Composable
fun SuccessBox(line: String?, modifier: Modifier = Modifier) {
    val accent = Lp.green
    // The caller's modifier comes first, and padding is applied after chipFill, so the fill covers
    // the padded area and the content sits inset within it.
    modifier.fillMaxWidth().chipFill(accent, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 18.dp).let { m ->
        Column(
            modifier = m,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SuccessTick(size = 52.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                "Success",
                style = MaterialTheme.typography.titleMedium,
                color = Lp.green,
                fontWeight = FontWeight.SemiBold,
            )
            // A null line also drops its spacer, so no empty gap is left below the title.
            if (line != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    line,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Lp.ink.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
