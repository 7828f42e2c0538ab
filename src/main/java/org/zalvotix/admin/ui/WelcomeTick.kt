package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The acceptance tick, kept in one place so every screen that asks for
 * it reads and writes the same state.
 */
internal object WelcomeTick {
    /**
     * Not saved: every process start begins unticked. Writes recompose every reader.
     */
    var agreed by mutableStateOf(false)
}
