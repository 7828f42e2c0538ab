package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Drag-to-reorder, shared shape only: the block being dragged, each block's
// window for hit-testing, and the pointer's position.
internal class DashDrag {
    /**
     * Plain map and field, not state: rect and pointer updates never trigger recomposition, and
     * only active does.
     */
    val rects = HashMap<String, Rect>()  // each block's window
    var active by mutableStateOf<String?>(null)  // the block under the thumb, by key
    var pointer: Offset = Offset.Zero  // the thumb's point
}
