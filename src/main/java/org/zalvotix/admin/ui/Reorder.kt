package org.zalvotix.admin.ui

/**
 * Shared reorder affordance for list screens.
 *
 * [onMove] moves THIS item by a signed delta (−1 = up, +1 = down). It's
 * expressed as a relative step, not an absolute target index, so the call
 * site applies it against its own list indices.
 * [onStart] fires on the first touch of a drag; [onDrag] passes the vertical
 * dy so the list can decide the swap; [onEnd] fires when the drag settles or
 * is cancelled.
 */
class Reorder(
    val canUp: Boolean,
    val canDown: Boolean,
    val onMove: (delta: Int) -> Unit,
    val onStart: () -> Unit = {},
    val onDrag: (dy: Float) -> Unit = {},
    val onEnd: () -> Unit = {},
)
