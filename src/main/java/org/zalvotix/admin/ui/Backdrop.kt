package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide backdrop state: which style is drawn, the Ring variation and the current quality caps. */
object Backdrop {
    /** the style to draw, as a stable name; "none" until a screen sets one. */
    var mode by mutableStateOf("none")
    /** which Ring variation is active. */
    var kind by mutableStateOf(RingKind.TUNNEL)
    /** mesh variant flag. */
    var mesh = false
    /** frame rate cap. */
    var maxFps = 0
    fun framesDrawn(): Int = drawn
    /** count of frames drawn so far. */
    @Volatile internal var drawn = 0
    /**
     * Same value as framesDrawn, but callable only within this module.
     */
    internal fun drawnCount() = drawn
}
