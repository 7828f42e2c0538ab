package org.zalvotix.admin.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.ServerOrder

/** Modifier a row puts on its drag handle; dragging it moves the row at once. */
val LocalReorderGrip: ProvidableCompositionLocal<Modifier> = compositionLocalOf { Modifier }

/**
 * A drag-to-reorder column: the dragged row lifts and follows the finger, the rows it passes
 * slide aside to show the landing slot, and on release [onMove] gets the new index. The shift
 * and the landing slot both come from [ServerOrder].
 *
 * A drag starts in one of two ways:
 *  - on the modifier provided through [LocalReorderGrip], without waiting;
 *  - by long-press-and-drag anywhere on the row.
 *
 * While a row is held near the viewport's top or bottom edge, the column scrolls through
 * [scrollBy], faster the deeper the row is into the edge zone.
 */
@Composable
internal fun ReorderColumn(
    ids: List<String>,
    gap: Dp,
    onMove: (id: String, to: Int) -> Unit,
    viewport: () -> Rect?,
    scrollBy: suspend (Float) -> Float,
    row: @Composable (id: String) -> Unit,
) {
    val gapPx = with(LocalDensity.current) { gap.toPx() }
    // Height of the zone at each viewport edge where a held row starts scrolling.
    val edge = with(LocalDensity.current) { 72.dp.toPx() }
    val haptic = LocalHapticFeedback.current
    val heights = remember { mutableStateMapOf<String, Int>() }
    // A plain map, so position updates cause no recomposition. Only the scroll loop reads it, so
    // it needs no state.
    val bounds = remember { HashMap<String, Rect>() }
    var dragId by remember { mutableStateOf<String?>(null) }
    var dy by remember { mutableFloatStateOf(0f) }
    // Rows not yet measured count as 0 px high in the slot maths.
    val hs = ids.map { heights[it] ?: 0 }
    // -1 when nothing is held, or when the held id is no longer in ids.
    val from = dragId?.let { ids.indexOf(it) } ?: -1
    val target = if (from >= 0) ServerOrder.targetIndex(hs, gapPx, from, dy) else -1
    // Haptic tick whenever the landing slot changes during a drag.
    var lastTarget by remember { mutableIntStateOf(-1) }
    // lastTarget is -1 when a drag starts, so the first slot of a drag gives no tick. It is set
    // back to -1 once target returns to -1.
    LaunchedEffect(target) {
        if (target >= 0 && lastTarget >= 0 && target != lastTarget) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        lastTarget = target
    }
    // Reads the target of the latest composition and clears the drag before calling onMove. onMove
    // runs only when the slot differs from the row's current index.
    val drop: () -> Unit = {
        val id = dragId
        val t = target
        dragId = null
        dy = 0f
        if (id != null && t >= 0 && t != ids.indexOf(id)) onMove(id, t)
    }
    // The gesture handlers outlive recompositions, so they read the latest drop through state.
    val dropNow by rememberUpdatedState(drop)
    LaunchedEffect(dragId) {
        val id = dragId ?: return@LaunchedEffect
        // The loop stops once the drag ends or another row is taken. A changed dragId also
        // restarts this effect for the new row.
        while (dragId == id) {
            val v = viewport()
            val b = bounds[id]
            if (v != null && b != null) {
                val push = when {
                    // Depth into the edge zone over the zone height, clamped to 0..1, times 28 px
                    // per tick. With a 72 px zone, a row top 36 px inside it scrolls by -14 px
                    // every tick.
                    b.top < v.top + edge -> -(((v.top + edge - b.top) / edge).coerceIn(0f, 1f)) * 28f
                    b.bottom > v.bottom - edge -> ((b.bottom - (v.bottom - edge)) / edge).coerceIn(0f, 1f) * 28f
                    else -> 0f
                }
                // Keep the held row under the finger by the distance actually scrolled.
                if (push != 0f) dy += scrollBy(push)
            }
            // About one frame.
            delay(16)
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // key(id) keeps each row's animation and gesture state with its id when the order changes.
        ids.forEachIndexed { index, id ->
            key(id) {
                val held = id == dragId
                // With no drag, offsets snap to 0 at once instead of animating back.
                val slide by animateFloatAsState(
                    targetValue = if (from >= 0) ServerOrder.shift(hs, gapPx, from, target, index) else 0f,
                    animationSpec = if (from >= 0) tween(170) else snap(),
                    label = "slide",
                )
                Box(
                    Modifier
                        .onSizeChanged { heights[id] = it.height }
                        .zIndex(if (held) 1f else 0f)
                        .graphicsLayer {
                            // The held row follows the finger directly. The others glide to their
                            // shifted spots.
                            translationY = if (held) dy else slide
                            if (held) {
                                scaleX = 1.02f
                                scaleY = 1.02f
                                shadowElevation = 24f
                            }
                        }
                        // After the layer, so the bounds the scroll loop reads follow the held row.
                        .onGloballyPositioned { bounds[id] = it.boundsInRoot() }
                        // Long-press anywhere on the row starts a drag.
                        .pointerInput(id) {
                            // Same handlers as the grip; only the long-press wait differs.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    dragId = id
                                    dy = 0f
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                onDragEnd = { dropNow() },
                                onDragCancel = { dragId = null; dy = 0f },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dy += amount.y
                                },
                            )
                        },
                ) {
                    // The grip drags without waiting for a long press.
                    CompositionLocalProvider(
                        LocalReorderGrip provides Modifier.pointerInput(id) {
                            detectDragGestures(
                                onDragStart = {
                                    dragId = id
                                    dy = 0f
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                onDragEnd = { dropNow() },
                                onDragCancel = { dragId = null; dy = 0f },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dy += amount.y
                                },
                            )
                        },
                    ) { row(id) }
                }
            }
        }
    }
}
