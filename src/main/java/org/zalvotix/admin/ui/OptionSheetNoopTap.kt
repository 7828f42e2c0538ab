package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
internal suspend fun PointerInputScope.ignoreTaps() {
    // The consumed release stops enclosing tap detectors, such as closeOnTap, from firing.
    detectTapGestures(onTap = { })
}
