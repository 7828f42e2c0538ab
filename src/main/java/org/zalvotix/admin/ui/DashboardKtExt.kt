package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

// Each block's view (Dash.CHIPS or Dash.BLOCKS), by block key, for this run of the app.
// Settings has no field for it, so the choice is not stored across restarts.
private val dashViews = mutableStateMapOf<String, String>()

/** How a dashboard block shows its chips: as a chip tray (the default) or as tiles. */
internal fun dashView(c: Controller, key: String): String = dashViews[key] ?: Dash.CHIPS

/** Switches one block between the chip tray and tiles. */
internal fun setDashView(c: Controller, key: String, view: String) {
    dashViews[key] = view
}

/** Keeps the card's measured width, which decides whether the view switch shows its labels. */
internal fun onCardSize(block: DashBlock, width: MutableState<Int>, size: IntSize) {
    width.value = size.width
}

/** Records the card's window, so a drag can tell which card the pointer is over. */
internal fun onCardPlaced(drag: DashDrag, block: DashBlock, coords: LayoutCoordinates) {
    drag.rects[block.key] = coords.boundsInWindow()
}

/** The dashed frame drawn around a card while the dashboard is being edited. */
internal fun drawEditFrame(scope: DrawScope) = with(scope) {
    val w = 1.5.dp.toPx()
    drawRoundRect(
        color = Lp.cyan,
        topLeft = androidx.compose.ui.geometry.Offset(w / 2, w / 2),
        size = androidx.compose.ui.geometry.Size(size.width - w, size.height - w),
        cornerRadius = CornerRadius(20.dp.toPx()),
        style = Stroke(width = w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()))),
    )
}
