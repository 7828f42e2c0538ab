package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.awt.ComposeWindow
import java.awt.Component
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Between the app body's gesture loop and an open web or terminal page. Such a page is a Swing
 * component in the window (the KCEF browser of a web tab, the terminal widget of a terminal tab,
 * each placed by SwingPanel), so Compose does not draw it and cannot hand it a pointer itself:
 * the bridge finds the page under a point of the body and hands it the press, the drag and the
 * release as mouse events of its own. Points are in the body's pixels; [origin] is where the body
 * sits in the window.
 */
internal object PanelBridge {
    /** The body's top-left corner in the window, in pixels; the body keeps it up to date. */
    var origin = Offset.Zero

    /** The page that took the last press, until its release. */
    private var pressed: Component? = null

    /** Where the last press landed in the page's own coordinates. */
    private var pressedAt: Point? = null

    /** The page under the body point [x], [y] and that point in the page's own coordinates, or
     *  null when no page lies there. */
    fun panelPoint(x: Float, y: Float): Pair<Component, Point>? {
        val window = Window.getWindows().firstOrNull { it.isShowing && it is ComposeWindow } ?: return null
        // Compose works in pixels, AWT in the screen's scaled units.
        val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
        val at = Point(((origin.x + x) / scale).toInt(), ((origin.y + y) / scale).toInt())
        val hit = SwingUtilities.getDeepestComponentAt(window, at.x, at.y) ?: return null
        // Only a component that SwingPanel placed is a page; everything else is Compose's own.
        if (generateSequence(hit) { it.parent }.none { it.javaClass.name == PANEL_HOST }) return null
        return hit to SwingUtilities.convertPoint(window, at, hit)
    }

    /** Hands a press at [x], [y] to the page under it and gives it the keys; null when no page
     *  lies there, so the press stays the body's. */
    fun fling(x: Float, y: Float): Point? {
        val (page, p) = panelPoint(x, y) ?: return null
        pressed = page
        pressedAt = p
        SwingUtilities.invokeLater {
            page.requestFocusInWindow()
            page.dispatchEvent(mouse(page, MouseEvent.MOUSE_PRESSED, p))
        }
        return p
    }

    /** A pointer that left the body was last seen at [x], [y]: the page that took the press is
     *  dragged to that point before the release. */
    fun releaseFlick(x: Float, y: Float) {
        val page = pressed ?: return
        val (under, p) = panelPoint(x, y) ?: return
        if (under !== page) return
        SwingUtilities.invokeLater { page.dispatchEvent(mouse(page, MouseEvent.MOUSE_DRAGGED, p)) }
    }

    /** The gesture ended at [x], [y] (null when no pointer tells where): the page that took the
     *  press gets its release there, or where it was pressed. */
    fun releasePoint(x: Float?, y: Float?) {
        val page = pressed ?: return
        pressed = null
        val p = (if (x != null && y != null) panelPoint(x, y)?.takeIf { it.first === page }?.second else null) ?: pressedAt
        SwingUtilities.invokeLater {
            page.dispatchEvent(mouse(page, MouseEvent.MOUSE_RELEASED, p ?: Point(0, 0)))
        }
    }

    private fun mouse(page: Component, id: Int, p: Point) = MouseEvent(
        page, id, System.currentTimeMillis(),
        if (id == MouseEvent.MOUSE_RELEASED) 0 else InputEvent.BUTTON1_DOWN_MASK,
        p.x, p.y, 1, false, MouseEvent.BUTTON1,
    )

    /** The container SwingPanel puts its component in. */
    private const val PANEL_HOST = "androidx.compose.ui.awt.SwingInteropViewGroup"
}
