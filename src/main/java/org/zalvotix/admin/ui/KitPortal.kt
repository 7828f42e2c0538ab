package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand

/** Whether the app itself asks for less motion: it does while graphics are slow here. */
fun reducedMotion(): Boolean = GraphicsSpeed.slow

/** Whether the portal stands still: it is switched off, or the app or the system asks for less motion. */
fun portalCalm(): Boolean = !Look.portal.show || reducedMotion() || systemReducedMotion()

/**
 * The portal's time in seconds. It runs on from where the last portal of this process left off
 * ([Startup.portalTime]), and only ticks while [animate] is set and the app is visible.
 */
@Composable
fun portalClock(animate: Boolean = true): State<Float> {
    val time = remember { mutableFloatStateOf(Startup.portalTime) }
    val ticking = animate && AppVisibility.visible
    LaunchedEffect(ticking) {
        if (!ticking) return@LaunchedEffect
        // The first frame only records its timestamp, so a long pause never jumps the portal on.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    time.floatValue += (now - last) / 1_000_000_000f
                    Startup.portalTime = time.floatValue
                }
                last = now
            }
        }
    }
    return time
}

/**
 * The portal filling its place, in the look's portal colours: the live shader where one can be
 * built, the gradient still otherwise. [warp] zooms in, from 0 (at rest) to 1 (through).
 */
@Composable
fun PortalBackdrop(clock: State<Float>, warp: Float, modifier: Modifier = Modifier) {
    val shader = remember { createPortalShader() }
    Startup.shaderLive = shader != null
    val spec = portalSpec(Look.palette, Look.portal)
    Canvas(modifier.fillMaxSize()) {
        // The clock is read here, in the draw phase, so its ticks redraw without recomposing.
        val time = clock.value
        if (shader != null) shader.draw(this, spec, time, warp) else drawPortalStill(this, spec, time, warp)
    }
}

/** The start-up portal: [title] and [line] over the portal, which then zooms through and calls [onDone]. */
@Composable
fun LaunchPortal(title: String, line: String, onDone: () -> Unit) {
    val clock = portalClock()
    val warp = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(1200)
        warp.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        onDone()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PortalBackdrop(clock, warp.value)
        Column(
            Modifier.alpha(1f - warp.value).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text(line, color = whiteSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * The first screen of the intro: the portal with a welcome and a start button. A tap zooms
 * through the portal ([welcomePortalSequence]) and then calls [onWelcomed].
 */
@Composable
fun WelcomePortal(onWelcomed: () -> Unit) {
    val reduce = reducedMotion() || systemReducedMotion()
    val clock = portalClock(animate = !reduce)
    val zoom = remember { Animatable(0f) }
    val flash = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    var going by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        PortalBackdrop(clock, zoom.value)
        Column(
            Modifier.align(Alignment.Center).widthIn(max = 520.dp).padding(24.dp).alpha(1f - zoom.value),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("Welcome to ${Brand.name}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            PrimaryButton("Start", LpIcons.arrowRight, onClick = {
                // One tap starts the sequence; more taps while it runs do nothing.
                if (!going) {
                    going = true
                    scope.launch { welcomePortalSequence(reduce, zoom, flash, onWelcomed) }
                }
            })
        }
        // The white flash grows with the zoom and fades once it is through.
        Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = (zoom.value * flash.value).coerceIn(0f, 1f))))
    }
}
