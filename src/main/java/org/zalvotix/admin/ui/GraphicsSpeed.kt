package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether graphics are slow in this process, as observable state. */
object GraphicsSpeed {
    /**
     * Compose state, so anything reading it recomposes when it flips.
     */
    var slow by mutableStateOf(false)
}
