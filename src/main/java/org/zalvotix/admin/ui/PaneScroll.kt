package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Routes PgUp/PgDn/Home/End to whichever pane's [ScrollState] is currently registered.
 * `null` = no scrolling pane is registered.
 */
object PaneScroll {
    /**
     * Held as Compose state so readers of this value or of overflows recompose when a different
     * pane registers.
     */
    var state: ScrollState? by mutableStateOf(null)

    /** How far a single PgUp/PgDn jumps, in scroll pixels. */
    private const val STEP = 520

    /** Whether the current pane actually has anything to scroll. */
    val overflows: Boolean get() = (state?.maxValue ?: 0) > 0

    /**
     * Scrolls the current pane for PgUp/PgDn/Home/End when it overflows and returns true;
     * returns false (caller passes the key through) otherwise.
     */
    fun key(key: Key, scope: CoroutineScope): Boolean {
        // Captured once so the launched scroll targets this pane even if another registers
        // meanwhile.
        val s = state ?: return false
        // A max of 0 means the content fits, so the key is passed through.
        if (s.maxValue <= 0) return false
        val target = when (key) {
            Key.PageDown -> s.value + STEP
            Key.PageUp -> s.value - STEP
            Key.MoveHome -> 0
            Key.MoveEnd -> s.maxValue
            else -> return false
        }
        // Clamped because a jump can overshoot: at 300, PgUp gives -220, which becomes 0.
        scope.launch { s.animateScrollTo(target.coerceIn(0, s.maxValue)) }
        return true
    }
}
