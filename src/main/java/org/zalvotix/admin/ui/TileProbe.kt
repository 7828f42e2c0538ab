package org.zalvotix.admin.ui

/** The last measured size of each tile and chip, keyed by what it shows, for the layout probe. */
object TileProbe {
    /** Width and height in pixels, by key. A plain map, so writing it triggers no recomposition. */
    val sizes = mutableMapOf<String, Pair<Int, Int>>()

    fun seen(key: String, width: Int, height: Int) {
        sizes[key] = width to height
    }
}
