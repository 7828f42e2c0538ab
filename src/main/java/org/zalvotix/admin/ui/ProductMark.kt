package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.ServerProducts

/** Brand tint per product: cyan / amber / red. */
fun productTint(p: Product): Color = when (p) {
// The when has no else branch, so adding a Product value fails to compile until it gets a tint
// here.
Product.ZALVOTIX -> Lp.cyan
Product.BACKUP      -> Lp.amber
Product.LIBREPOST   -> Lp.red
}

/**
 * A product's glyph: the bundled icon from [AppIcons] when there is one,
 * otherwise the vector mark (the Backup mark, or the portal mark in the
 * product's tint).
 */
@Composable
fun ProductLogo(p: Product, size: Dp) {
    // A bundled icon takes precedence over the vector marks whenever AppIcons has one for this id.
    val bmp = AppIcons.of(p.id)
    if (bmp != null) {
        // The corner radius is a fifth of the logo, so a 40.dp logo gets 8.dp corners.
        Image(bmp, null, Modifier.size(size).clip(RoundedCornerShape(size / 5)))
    } else {
        Image(
            when (p) {
                Product.BACKUP -> backupMark
                else -> portalMark(productTint(p))
            },
            null,
            Modifier.size(size),
        )
    }
}

/**
 * The shared product-mark component, built from [ServerProducts.markFor]:
 *
 * - [ServerProducts.Mark.Generic] → the caller's [fallback] vector on
 *   a plate in [fallbackTint].
 * - [ServerProducts.Mark.One] → the product's glyph on a plate in the
 *   product's tint.
 * - [ServerProducts.Mark.Split] → one tinted wedge per product, separated
 *   by seams, with each product's glyph placed over its wedge.
 */
@Composable
fun ProductMark(
    products: List<Product>,
    fallback: ImageVector,
    fallbackTint: Color,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    // The plate radius scales with the tile, so a 44.dp tile gets about 12.9.dp corners.
    val shape = RoundedCornerShape(size / 3.4f)
    when (val m = ServerProducts.markFor(products)) {
        is ServerProducts.Mark.Generic -> Box(
            modifier = modifier.size(size).iconBoxFill(fallbackTint, shape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                fallback, null,
                modifier = Modifier.size(size * 0.5f),
                tint = chipInk(fallbackTint, Look.palette),
            )
        }
        is ServerProducts.Mark.One -> Box(
            modifier = modifier.size(size).iconBoxFill(productTint(m.product), shape),
            contentAlignment = Alignment.Center,
        ) { ProductLogo(m.product, size * 0.62f) }
        is ServerProducts.Mark.Split -> Box(
            modifier = modifier.size(size).clip(shape)
                .iconBoxFill(Lp.cyan, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            val slices = m.products.size
            // The Canvas draws square wedges. The Box's clip trims them, and the seams, to the
            // rounded plate.
            Canvas(Modifier.size(size)) {
                // Here this.size is the DrawScope size in pixels; a bare size is the Dp parameter.
                val w = this.size.width
                val h = this.size.height
                // Wedge outline for product i: a pair is cut along one
                // diagonal; otherwise the cuts sit at 0.34 and 0.66 of the
                // width, skewed by 0.12 of the width.
                fun wedge(i: Int): Path {
                    val p = Path()
                    if (slices == 2) {
                        if (i == 0) {
                            p.moveTo(0f, 0f); p.lineTo(w, 0f); p.lineTo(0f, h)
                        } else {
                            p.moveTo(w, 0f); p.lineTo(w, h); p.lineTo(0f, h)
                        }
                    } else {
                        val d = 0.12f * w
                        val l = floatArrayOf(0f, 0.34f * w, 0.66f * w, w)
                        // Indices 0 and 3 are the tile edges and stay unskewed. Only cuts 1 and 2
                        // lean. With w = 100, cut 1 runs from 46 at the top to 22 at the bottom.
                        fun top(k: Int) = when (k) { 0 -> 0f; 3 -> w; else -> l[k] + d }
                        fun bot(k: Int) = when (k) { 0 -> 0f; 3 -> w; else -> l[k] - d }
                        p.moveTo(top(i), 0f); p.lineTo(top(i + 1), 0f)
                        p.lineTo(bot(i + 1), h); p.lineTo(bot(i), h)
                    }
                    p.close()
                    return p
                }
                // Paint all wedges first, then the seams on top.
                m.products.forEachIndexed { i, p ->
                    drawPath(wedge(i), productTint(p).copy(alpha = 0.34f))
                }
                fun seam(a: Offset, b: Offset) =
                    drawLine(Color.White.copy(alpha = 0.55f), a, b, strokeWidth = 1.5f)
                if (slices == 2) {
                    // One diagonal seam for a pair (top-right→bottom-left).
                    seam(Offset(w, 0f), Offset(0f, h))
                } else {
                    // One skewed seam per boundary.
                    val d = 0.12f * w
                    // These seams use the same top and bottom points as cuts 1 and 2, so they lie
                    // exactly on the wedge boundaries.
                    seam(Offset(0.34f * w + d, 0f), Offset(0.34f * w - d, h))
                    seam(Offset(0.66f * w + d, 0f), Offset(0.66f * w - d, h))
                }
            }
            // Each product's glyph over its own wedge: 0.36 of the tile for
            // a pair, 0.28 otherwise.
            val logoSize = if (slices == 2) size * 0.36f else size * 0.28f
            // Manual centring over fixed anchors: a pair at 0.29/0.71 of
            // both axes, otherwise at x = (0.19 + 0.31·k) and half height.
            val slicePolicy = remember(slices) {
                // The policy reads only slices, so remember rebuilds it only when the product
                // count changes.
                MeasurePolicy { measurables, constraints ->
                    val placeables = measurables.map { it.measure(Constraints()) }
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        val w = constraints.maxWidth
                        val h = constraints.maxHeight
                        placeables.forEachIndexed { i, pl ->
                            val fx = if (slices == 2) (if (i == 0) 0.29f else 0.71f)
                                     else (0.19f + 0.31f * i)
                            val fy = if (slices == 2) if (i == 0) 0.29f else 0.71f else 0.5f
                            // This subtracts half the glyph to centre it on the anchor. With w =
                            // 132 px, fx = 0.29 and a 48 px glyph, x = 38.28 − 24 ≈ 14.
                            pl.placeRelative((w * fx - pl.width / 2f).toInt(),
                                             (h * fy - pl.height / 2f).toInt())
                        }
                    }
                }
            }
            // Children come in m.products order, so child i sits over wedge i.
            Layout(
                content = { m.products.forEach { ProductLogo(it, logoSize) } },
                modifier = Modifier.size(size),
                measurePolicy = slicePolicy,
            )
        }
    }
}
