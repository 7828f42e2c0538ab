/*
 * Draws scrollbars over scrollable Compose content and fades the edges of scrolled areas. A pane's
 * ScrollState is remembered and published to the shared PaneScroll.state, so PaneScrollbar can
 * draw a bar for it from another spot in the tree; the other scrollbar helpers take their state
 * directly. Each scrollbar wraps ScrollbarOf in a rounded Track at the right edge and is skipped
 * while nothing can scroll. The fade modifiers turn the remaining scroll distance into edge
 * transparency through one shared drawing routine.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Запоминает состояние прокрутки панели и публикует его в [PaneScroll], пока оно в композиции. */
@Composable
fun rememberPaneScroll(): ScrollState {
    val s = rememberScrollState()
    // SideEffect runs after every successful composition, so the most recently composed pane
    // replaces whatever state was published before.
    SideEffect { PaneScroll.state = s }
    // Clearing only when the slot still holds this same instance stops an older pane that is
    // leaving composition from wiping a newer pane's state.
    DisposableEffect(s) { onDispose { if (PaneScroll.state === s) PaneScroll.state = null } }
    return s
}

/** Дорожка-желоб под ползунок. */
@Composable
private fun Track(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.width(ScrollbarWidth).fillMaxHeight().background(Skin.inset, RoundedCornerShape(4.dp)),
        content = content
    )
}

/** Оверлейная полоса для [state] у правого края. */
@Composable
fun BoxScope.ScrollbarFor(state: ScrollState) {
    // maxValue is 0 when the content fits, so no bar is drawn.
    if (state.maxValue <= 0) return
    Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 2.dp, vertical = 4.dp)) {
        Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
    }
}

/** Оверлейная полоса для текущего [PaneScroll.state] у правого края области. */
@Composable
fun BoxScope.PaneScrollbar() {
    // Draws nothing when no pane has published a state or when that pane cannot scroll.
    val s = PaneScroll.state ?: return
    if (s.maxValue <= 0) return
    Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 2.dp, vertical = 4.dp)) {
        Track { ScrollbarOf(s, Modifier.fillMaxHeight()) }
    }
}

/**
 * LazyColumn/LazyRow + оверлейная полоса справа. Overlay не съедает ширину, поэтому
 * элементы (плашки) тянутся на всю ширину. */
@Composable
fun ScrollbarBox(
    state: LazyListState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        content()
        // The bar shows only while the list can still move in at least one direction.
        if (state.canScrollForward || state.canScrollBackward) {
            // поле = ширине тела; держим чуть внутри + отступы сверху/снизу от рамки/скругления
            Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 1.dp, vertical = 2.dp)) {
                Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
            }
        }
    }
}

/**
 * Ограниченная по высоте вертикально прокручиваемая область с оверлейной полосой.
 * Для широкого контента используйте LazyColumn/LazyRow + [ScrollbarBox].
 * Для короткого контента — просто Column(Modifier.verticalScroll). */
@Composable
fun ScrollBox(
    maxHeight: Dp = 440.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val s = rememberScrollState()
    Box(Modifier.heightIn(max = maxHeight)) {
        // Unlike the overlay variants, this column reserves the bar width plus 4dp on the right
        // while it is scrollable, so the content never sits under the bar.
        Column(
            Modifier.verticalScroll(s).padding(end = if (s.maxValue > 0) ScrollbarWidth + 4.dp else 0.dp),
            content = content
        )
        if (s.maxValue > 0) {
            Box(Modifier.align(Alignment.CenterEnd)) { Track { ScrollbarOf(s, Modifier.fillMaxHeight()) } }
        }
    }
}

/**
 * Плавно гасит края области пропорционально оставшейся прокрутке (в пределах [edge]).
 * Реализовано как offscreen + DstIn-градиент поверх контента.
 */
fun Modifier.scrollFade(state: ScrollState, edge: Dp = 28.dp): Modifier =
    fadeEdges(edge, { state.value.toFloat() }, { (state.maxValue - state.value).toFloat() })

/**
 * A list only reports the first item's offset exactly. Once the first item has scrolled away, the
 * top distance counts as unlimited and gets a full fade. The bottom is either fully faded or not
 * faded at all, because the distance left to scroll is not known.
 */
fun Modifier.scrollFade(state: LazyListState, edge: Dp = 28.dp): Modifier =
    fadeEdges(
        edge,
        {
            if (state.firstVisibleItemIndex > 0) Float.MAX_VALUE
            else state.firstVisibleItemScrollOffset.toFloat()
        },
        { if (state.canScrollForward) Float.MAX_VALUE else 0f }
    )

/**
 * Works like the vertical ScrollState fade, but across the left and right edges.
 */
fun Modifier.scrollFadeX(state: ScrollState, edge: Dp = 24.dp): Modifier =
    fadeEdges(edge, { state.value.toFloat() }, { (state.maxValue - state.value).toFloat() }, horizontal = true)

/**
 * Offscreen compositing lets DstIn scale only this layer's pixels by the gradient's alpha. Without
 * it, the mask would also cut into whatever is drawn behind.
 */
private fun Modifier.fadeEdges(
    edge: Dp, above: () -> Float, below: () -> Float, horizontal: Boolean = false
): Modifier = graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
    drawContent()
    if (horizontal) {
        // Capping the band at a third of the width keeps the left and right fades from
        // overlapping.
        val w = edge.toPx().coerceAtMost(size.width / 3f)
        if (w <= 0f) return@drawWithContent
        // Example: with a 28px band and 14px scrolled, left = 0.5. The edge starts at alpha 0.5
        // and ramps to opaque at 28px. At 0px scrolled, nothing is drawn.
        val left = (above() / w).coerceIn(0f, 1f)
        val right = (below() / w).coerceIn(0f, 1f)
        if (left > 0f) drawRect(
            Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 1f - left), Color.Black), 0f, w),
            Offset.Zero, Size(w, size.height), blendMode = BlendMode.DstIn
        )
        if (right > 0f) drawRect(
            Brush.horizontalGradient(listOf(Color.Black, Color.Black.copy(alpha = 1f - right)), size.width - w, size.width),
            Offset(size.width - w, 0f), Size(w, size.height), blendMode = BlendMode.DstIn
        )
    } else {
        // Capping the band at a third of the height keeps the top and bottom fades apart.
        val h = edge.toPx().coerceAtMost(size.height / 3f)
        if (h <= 0f) return@drawWithContent
        val top = (above() / h).coerceIn(0f, 1f)
        val bottom = (below() / h).coerceIn(0f, 1f)
        // Example: with a 28px band and 7px above, top = 0.25, so the top edge keeps alpha 0.75.
        // Any distance of 28px or more gives a fully transparent edge.
        if (top > 0f) drawRect(
            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 1f - top), Color.Black), 0f, h),
            Offset.Zero, Size(size.width, h), blendMode = BlendMode.DstIn
        )
        if (bottom > 0f) drawRect(
            Brush.verticalGradient(listOf(Color.Black, Color.Black.copy(alpha = 1f - bottom)), size.height - h, size.height),
            Offset(0f, size.height - h), Size(size.width, h), blendMode = BlendMode.DstIn
        )
    }
}
