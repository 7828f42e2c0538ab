package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import org.zalvotix.admin.app.Controller

private fun MutableState<Rect>.readViewport(): Rect = value

private fun MutableState<Rect>.writeViewport(rect: Rect) {
    // Writing the state recomposes composables that read it.
    value = rect
}

private fun MutableState<Boolean>.readPlusMenu(): Boolean = value

private fun MutableState<Boolean>.writePlusMenu(z: Boolean) {
    value = z
}

private fun MutableState<Boolean>.readDeviceMenu(): Boolean = value

private fun MutableState<Boolean>.writeDeviceMenu(z: Boolean) {
    value = z
}

private fun Modifier.setSideActionDescription(label: String) = semantics { contentDescription = label }

// Records the sidebar's bounds in root coordinates.
private fun Modifier.onSidebarBoundsChanged(viewport: MutableState<Rect>) =
    onGloballyPositioned { viewport.writeViewport(it.boundsInRoot()) }

private fun Rail.id() = id
private fun MutableState<Boolean>.readFocused(): Boolean = value
private fun MutableState<Boolean>.writeFocused(z: Boolean) {
    value = z
}
private fun Modifier.onSearchFocusChanged(focused: MutableState<Boolean>) =
    onFocusChanged { focused.writeFocused(it.isFocused) }
private fun Controller.onSearchTextChanged(it: String) = setSearch(it)

// Accessibility actions moving the item one place up or down.
private fun Modifier.setReorderActions(r: Reorder) = semantics {
    // Only directions the item can take right now are offered. With neither canUp nor canDown the
    // list is empty and no reorder action is exposed.
    customActions = buildList {
        if (r.canUp) {
            add(CustomAccessibilityAction("Move up") {
                // The offset is relative: -1 moves one place up and 1 moves one place down.
                r.onMove(-1)
                // Returning true reports the action as handled.
                true
            })
        }
        if (r.canDown) {
            add(CustomAccessibilityAction("Move down") {
                r.onMove(1)
                true
            })
        }
    }
}
