/*
 * Holds four per-side padding values, plus a factory giving every side one value.
 */
package org.zalvotix.admin.ui

/** Per-edge padding. */
data class Edges(
    val top: Float,
    val right: Float,
    val bottom: Float,
    val left: Float,
) {
    companion object {
        fun all(v: Float) = Edges(v, v, v, v)
    }
}
