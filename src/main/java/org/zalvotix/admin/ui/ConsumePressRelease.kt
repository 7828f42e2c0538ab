package org.zalvotix.admin.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Swallows every press and release, forever. */
internal suspend fun AwaitPointerEventScope.consumePressRelease() {
    while (true) {
        // Initial pass: this runs before the children's handlers.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        // Only presses and releases are consumed, and moves pass through. At the Initial pass,
        // children see them already consumed.
        if (e.type == PointerEventType.Press || e.type == PointerEventType.Release) {
            e.changes.forEach { it.consume() }
        }
    }
}
