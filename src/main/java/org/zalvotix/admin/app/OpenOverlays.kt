package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * How many of this tool's own full-screen overlays are on top right now.
 */
object OpenOverlays {
    /**
     * This is Compose state, so readers recompose when overlays open or close.
     */
    var count by mutableIntStateOf(0)
}
