package org.zalvotix.admin.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Position the popup directly below the anchor's bottom-left.
 * If it would overflow the window's width, align it to the anchor's
 * right edge instead; if it would overflow the window's height, place
 * it above the anchor. Both fallbacks are clamped at 0.
 */
internal object BelowAnchor : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: left 300, right 320, popup width 200, window 400; 300+200 exceeds 400, so x =
        // 320-200 = 120.
        val x = if (anchorBounds.left + popupContentSize.width > windowSize.width) {
            (anchorBounds.right - popupContentSize.width).coerceAtLeast(0)
        } else {
            anchorBounds.left
        }
        // Clamping at 0 means a popup taller than the space above overlaps the anchor instead of
        // leaving the window.
        val y = if (anchorBounds.bottom + popupContentSize.height > windowSize.height) {
            (anchorBounds.top - popupContentSize.height).coerceAtLeast(0)
        } else {
            anchorBounds.bottom
        }
        return IntOffset(x, y)
    }
}
