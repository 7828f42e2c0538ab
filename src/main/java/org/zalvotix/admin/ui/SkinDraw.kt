package org.zalvotix.admin.ui

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Dessin des skins : 9-slice, surfaces de conteneur, survol et titres en dégradé.
 */

/**
 * 9-slice (comme CSS `border-image`) : bords [SkinArt.width] en dp écran
 * (convertis en px via [dp2px]), réduits proportionnellement s'ils dépassent
 * le conteneur ; centre dessiné seulement si fill.
 */
fun DrawScope.nineSlice(img: ImageBitmap, art: SkinArt, alpha: Float = 1f) {
    val W = size.width.roundToInt()
    val H = size.height.roundToInt()
    if (W <= 0 || H <= 0) return
    val sL = art.slice.left.roundToInt();  val sT = art.slice.top.roundToInt()
    val sR = art.slice.right.roundToInt(); val sB = art.slice.bottom.roundToInt()
    val iw = img.width; val ih = img.height
    var L = dp2px(art.width.left, this); var R = dp2px(art.width.right, this)
    var T = dp2px(art.width.top, this);  var B = dp2px(art.width.bottom, this)
    // If the edges are wider than the box, they shrink by the same ratio, and R takes the rest so
    // L + R equals W exactly. Example: L=30, R=20, W=40 gives k=0.8, L=24, R=16.
    if (L + R > W) { val k = W.toFloat() / (L + R); L = (L * k).toInt(); R = W - L }
    if (T + B > H) { val k = H.toFloat() / (T + B); T = (T * k).toInt(); B = H - T }
    // These are the four cut positions on each axis. The middle band, from sL to iw - sR, is
    // stretched to fill the space between the edges.
    val srcX = intArrayOf(0, sL, iw - sR, iw)
    val srcY = intArrayOf(0, sT, ih - sB, ih)
    val dstX = intArrayOf(0, L, W - R, W)
    val dstY = intArrayOf(0, T, H - B, H)
    for (row in 0..2) for (col in 0..2) {
        if (row == 1 && col == 1 && !art.fill) continue
        val srcW = srcX[col + 1] - srcX[col];     val srcH = srcY[row + 1] - srcY[row]
        val dstW = dstX[col + 1] - dstX[col];     val dstH = dstY[row + 1] - dstY[row]
        // This skips empty patches, such as a zero slice or edge width, or slices that add up to
        // more than the image.
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) continue
        drawImage(
            img,
            srcOffset = IntOffset(srcX[col], srcY[row]), srcSize = IntSize(srcW, srcH),
            dstOffset = IntOffset(dstX[col], dstY[row]), dstSize = IntSize(dstW, dstH),
            alpha = alpha, filterQuality = FilterQuality.Medium,
        )
    }
}

/**
 * Negative widths count as 0.
 */
private fun dp2px(x: Float, d: DrawScope): Int = (x * d.density).roundToInt().coerceAtLeast(0)

/** Dessine l'image 9-slice [art] derrière le contenu (élément skinné). */
fun Modifier.skinArt(art: SkinArt, alpha: Float = 1f): Modifier = drawBehind {
    SkinAssets.image(art.image)?.let { nineSlice(it, art, alpha) }
}

/**
 * Surface de conteneur : fond flouté (si containerBlur et backdrop), corps
 * coloré, image 9-slice du conteneur et cadre accent si [highlight].
 */
fun Modifier.skinContainer(
    skin: SkinData,
    highlight: Boolean,
): Modifier = composed {
    val posRef = remember { floatArrayOf(0f, 0f) }   // position du panneau dans la fenêtre
    val blur = skin.containerBlur > 0f && skin.backdrop != null
    (if (blur)
        Modifier.onGloballyPositioned { coords ->
            val p = coords.positionInWindow()
            posRef[0] = p.x; posRef[1] = p.y
        } else Modifier)
        .drawBehind {
            val art = skin.container
            // The inset is half the left edge width in px, and the corner radius is at least 6 dp.
            // Example: 20 dp at density 2 gives an inset of 20 px.
            val inset = (art?.width?.left ?: 0f) * density * 0.5f
            val r = CornerRadius((inset).coerceAtLeast(6f * density))
            if (blur) {
                // Fond flouté recalé sur la position du panneau dans la fenêtre,
                // clippé à l'intérieur du cadre.
                val bt = BackdropPlace.rect
                val img = SkinAssets.blurredImage(skin.backdrop!!, skin.containerBlur * 2.0f)
                // A zero width means the backdrop rect is not known yet. The image is shifted by
                // minus the panel position so it lines up with the backdrop.
                if (img != null && bt.width > 0f) {
                    clipRect(inset, inset, size.width - inset, size.height - inset) {
                        drawImage(
                            img,
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(img.width, img.height),
                            dstOffset = IntOffset((bt.left - posRef[0]).roundToInt(), (bt.top - posRef[1]).roundToInt()),
                            dstSize = IntSize(bt.width.roundToInt(), bt.height.roundToInt()),
                            filterQuality = FilterQuality.Low,
                        )
                    }
                }
            }
            // Fond de panneau.
            skin.containerBody?.let { body -> drawRoundRect(body, Offset(inset, inset), Size(size.width - inset * 2, size.height - inset * 2), r) }
            // Cadre 9-slice du conteneur.
            art?.let { a -> SkinAssets.image(a.image)?.let { nineSlice(it, a) } }
            // Focus ciblé : cadre accent (contour, pas de halo).
            if (highlight) drawRoundRect(
                Look.palette.accent.copy(alpha = 0.8f),
                Offset(inset, inset),
                Size(size.width - inset * 2, size.height - inset * 2),
                r,
                style = Stroke(width = 1f * density),
            )
        }
}

/** Slot avec état hover (bandeau/boutons) : plain au repos, hover au survol. */
fun Modifier.skinHover(plain: SkinArt?, hover: SkinArt?, overlay: Boolean, under: (DrawScope.() -> Unit)? = null): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    Modifier.hoverable(src).drawBehind {
        under?.invoke(this)
        // Without hover art, the plain image stays visible while hovered.
        val isHover = hovered && hover != null
        // L'image hover REMPLACE le plain par défaut ; additif seulement si `overlay`.
        if (plain != null && (!isHover || overlay)) SkinAssets.image(plain.image)?.let { nineSlice(it, plain) }
        if (isHover) SkinAssets.image(hover!!.image)?.let { nineSlice(it, hover) }
    }
}

/**
 * Titre dont les [last] derniers mots (par défaut 2 sur ≥4 mots, sinon 1)
 * reçoivent, lettre par lettre, le dégradé [colours] ; le début reste sans style.
 */
fun accentTitle(title: String, colours: List<Color>, last: Int? = null): AnnotatedString {
    val words = title.trimEnd().split(' ')
    // If n is at least the word count, the whole title gets the gradient and the prefix is empty.
    val n = last ?: if (words.size >= 4) 2 else 1
    val white = words.dropLast(n).joinToString(" ")
    val grad = words.takeLast(n).joinToString(" ")
    return buildAnnotatedString {
        // The separating space is added only when there is a prefix.
        if (white.isNotEmpty()) { append(white); append(' ') }
        // Clamping to 1 avoids dividing by zero when the gradient is a single character.
        val total = (grad.length - 1).coerceAtLeast(1)
        grad.forEachIndexed { i, ch ->
            val t = i.toFloat() / total * (colours.size - 1)
            // t runs from 0 to colours.size - 1. Capping k keeps the last character on the last
            // segment with weight 1, so colours needs at least two entries. Example: 3 colours and
            // 5 characters give t = 0, 0.5, 1, 1.5, 2, and the last one gets exactly colours[2].
            val k = t.toInt().coerceAtMost(colours.size - 2)
            pushStyle(SpanStyle(color = lerp(colours[k], colours[k + 1], t - k)))
            append(ch)
            pop()
        }
    }
}
