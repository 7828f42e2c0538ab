package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import org.zalvotix.admin.app.Controller

/**
 * A pinch whose new finger lands on an open web page is the page's: its zoom goes to the page's
 * own script, and true says the page took it, so the body neither scales its wrapper for it nor
 * hands the press on. Terminal pages have no script, so their pinch stays the body's.
 */
internal fun commitPinch(c: Controller, change: PointerInputChange, event: PointerEvent): Boolean {
    val page = c.webPage?.session ?: return false
    if (PanelBridge.panelPoint(change.position.x, change.position.y) == null) return false
    val zoom = event.calculateZoom()
    return page.runForResult(
        "(function(){var b=document.body;b.style.zoom=String((parseFloat(b.style.zoom)||1)*$zoom);return b.style.zoom})()",
    ) {}
}
