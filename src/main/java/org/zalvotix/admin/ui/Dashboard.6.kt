package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Side handle for block b: dragging it moves the shared pointer in drag and calls dropOn while it
 * passes over another block; editing mode adds up/down buttons.
 */
@Composable
private fun DragHandle(
    b: DashBlock,
    editing: Boolean,
    wide: Boolean,
    drag: DashDrag,
    modifier: Modifier,
    up: () -> Unit,
    down: () -> Unit,
    dropOn: (String, Boolean) -> Unit,
) {
    // Root position of this handle, so the local drag start offset can be turned into the root
    // coordinates the pointer is kept in.
    var at by remember { mutableStateOf(Offset.Zero) }
    // pointerInput restarts only when b.key changes, so the running gesture reads the latest
    // dropOn through this state instead of a stale lambda.
    val drop by rememberUpdatedState(dropOn)
    Column(
        modifier.fillMaxHeight()
            .width(if (editing) 48.dp else 22.dp)
            .onGloballyPositioned { at = it.positionInRoot() }
            .pointerInput(b.key) {
                try {
                    detectDragGestures(
                        onDragStart = { off ->
                            drag.active = b.key
                            drag.pointer = at + off
                        },
                        onDragEnd = { drag.active = null },
                        onDragCancel = { drag.active = null },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            drag.pointer += dragAmount
                            // jostle live: hovering over a neighbour swaps us with
                            // it, so the layout visibly rearranges under your thumb
                            val mine = drag.rects[b.key]
                            val under = drag.rects.entries.firstOrNull {
                                // Our own rect always holds the pointer at first, so it must be
                                // skipped.
                                it.key != b.key && it.value.contains(drag.pointer)
                            }
                            if (under != null && mine != null) {
                                val below = drag.pointer.y > under.value.center.y
                                // within one column, only swap once the pointer is on the
                                // neighbour's far half, so the swap does not flip back
                                val sameCol = !wide || under.value.left == mine.left
                                // Example: the neighbour spans y 200–300 and sits below us; at y
                                // 240 nothing happens, and at y 260 we swap. Across columns any
                                // hover swaps at once.
                                if (!sameCol || (under.value.top > mine.top) == below) {
                                    drop(under.key, below)
                                }
                            }
                        },
                    )
                } finally {
                    // the gesture may be cancelled mid-drag without onDragEnd/onDragCancel
                    if (drag.active == b.key) drag.active = null
                }
            },
        verticalArrangement = if (editing) Arrangement.SpaceBetween else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The buttons give a way to reorder without dragging; they need the wider 48dp handle.
        if (editing) {
            Icon(
                LpIcons.chevronUp,
                contentDescription = "Move ${b.title} up",
                modifier = Modifier.padding(top = 6.dp).size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = up).padding(5.dp),
                tint = Lp.cyan,
            )
        }
        Icon(
            LpIcons.grip,
            // names exactly which block this drag target moves
            contentDescription = "Drag ${b.title}",
            Modifier.size(if (editing) 28.dp else 18.dp),
            tint = if (editing) Lp.cyan else Lp.faint,
        )
        if (editing) {
            Icon(
                LpIcons.chevronDown,
                contentDescription = "Move ${b.title} down",
                modifier = Modifier.padding(bottom = 6.dp).size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = down).padding(5.dp),
                tint = Lp.cyan,
            )
        }
    }
}
