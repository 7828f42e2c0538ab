package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * The welcome screen's portal transition: zooms in, fades the flash out, then calls
 * [onContinue]. With [reduce] set, the animation is skipped and [onContinue] is called
 * straight away.
 */
suspend fun welcomePortalSequence(
    reduce: Boolean,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    flash: Animatable<Float, AnimationVector1D>,
    onContinue: () -> Unit,
) {
    // Skipping leaves both animatables at their current values.
    if (reduce) { onContinue(); return }
    zoomAnim.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
    // Runs only after the zoom finishes, so about 950 ms pass before onContinue.
    flash.animateTo(0f, tween(200))
    onContinue()
}
