/*
 * Rasterizes SVG bytes into a px-by-px Compose bitmap with Skia's SVG renderer, returning null if
 * parsing or drawing throws.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Data
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

fun decodeSvg(bytes: ByteArray, px: Int): ImageBitmap? = try {
    val dom = SVGDOM(Data.makeFromBytes(bytes))
    // Size the document to the target square before drawing.
    dom.setContainerSize(px.toFloat(), px.toFloat())
    val surface = Surface.makeRasterN32Premul(px, px)
    // Drawing goes onto the surface's canvas, which the snapshot below captures.
    dom.render(surface.canvas)
    surface.makeImageSnapshot().toComposeImageBitmap()
} catch (_: Throwable) { null }
