package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * A skin element drawn as a view's background: a 9-piece image frame, its
 * image sliced by [slice] and drawn at [width] around the content.
 */
data class SkinArt(
    val image: String,
    val slice: Edges,
    val width: Edges,
    /** fill the middle or leave it clear */
    val fill: Boolean = true,
    /** the surface's text color, if the skin sets one */
    val text: Color? = null,
)
