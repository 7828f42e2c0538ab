package org.zalvotix.admin.ui

import androidx.compose.ui.unit.IntSize

/** The last measured size of each probed tile or chip, by name, for checking how they lay out. */
internal object TileProbe {
    val sizes = HashMap<String, IntSize>()

    fun seen(name: String, width: Int, height: Int) {
        sizes[name] = IntSize(width, height)
    }
}
