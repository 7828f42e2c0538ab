package org.zalvotix.admin.platform

import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.LinearGradientPaint
import java.awt.MouseInfo
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.zalvotix.admin.ui.Look

/**
 * The web view's right-click menu, drawn as a Swing popup in the colours of
 * the Look palette.
 */
object WebMenu {

    // Menu metrics: the corner radius of the surface and the height of one row.
    private val radius = 12
    private val rowH = 34

    /** One Compose token colour down to a Swing colour, flattened onto `over`. */
    private fun toAwtColor(c: androidx.compose.ui.graphics.Color, over: java.awt.Color? = null): java.awt.Color {
        val a = c.alpha
        // Premultiply by alpha, then flatten onto `over` when given; every channel
        // is clamped so java.awt.Color never sees a value outside 0..255.
        fun clamp(v: Int) = v.coerceIn(0, 255)
        if (over == null) {
            return java.awt.Color(clamp((c.red * a * 255).toInt()), clamp((c.green * a * 255).toInt()),
                clamp((c.blue * a * 255).toInt()), clamp((a * 255).toInt()))
        }
        // Flattening is c*a + over*(1-a) per channel, giving an opaque colour. With a = 0.4,
        // channel 1.0 over 200: 102 + 120 = 222.
        val k = 1f - a
        return java.awt.Color(
            clamp(((c.red * a * 255).toInt() + over.red * k).toInt()),
            clamp(((c.green * a * 255).toInt() + over.green * k).toInt()),
            clamp(((c.blue * a * 255).toInt() + over.blue * k).toInt()),
        )
    }

    /** Builds the themed popup; a null entry becomes a separator line. */
    fun build(entries: List<WebMenuEntry?>): JPopupMenu {
        // The palette is read on every build, so a palette change shows in the next menu.
        val colours = Colours()
        return Panel(colours).apply {
            for (e in entries) add(if (e == null) Line(colours) else Row(e, colours))
        }
    }

    /** Reads the palette once and resolves it to Swing colours. */
    private class Colours {
        val palette = Look.palette

        // Translucent card tokens are flattened onto this base.
        val base = toAwtColor(palette.bg3)

        val card3 = toAwtColor(palette.card3, base)
        val card2 = toAwtColor(palette.card2, base)
        val card1 = toAwtColor(palette.card1, base)
        val edge = toAwtColor(palette.accent.copy(alpha = 0.4f), card2)
        val hover = toAwtColor(palette.accent.copy(alpha = 0.18f), card2)
        val ink = toAwtColor(palette.ink)
        val faint = toAwtColor(palette.faint)
        val line = toAwtColor(palette.border, card2)
    }

    /**
     * The popup's surface: a rounded gradient card with an accent edge,
     * transparent outside the rounded shape.
     */
    private class Panel(private val s: Colours) : JPopupMenu() {

        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
            // Only a heavyweight popup gets its own window, which setVisible below looks up and
            // makes translucent.
            isLightWeightPopupEnabled = false
            setBackground(s.card2)
        }

        override fun paintComponent(g: Graphics) {
            // Hints and paint are set on a copy, so they do not leak into the rest of the
            // painting.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // The half-pixel inset and one-pixel-smaller size put the 1px stroke on pixel centres,
            // so the edge is not clipped. The arc diameter is twice the corner radius.
            val shape = RoundRectangle2D.Float(
                0.5f, 0.5f, width - 1f, height - 1f, radius * 2f, radius * 2f,
            )
            // Diagonal gradient from bottom-left to top-right.
            g2.paint = LinearGradientPaint(0f, height.toFloat(), width.toFloat(), 0f,
                floatArrayOf(0f, 0.55f, 1f), arrayOf(s.card3, s.card2, s.card1))
            g2.fill(shape)
            g2.paint = s.edge
            g2.stroke = BasicStroke(1f)
            g2.draw(shape)
            g2.dispose()
        }

        // A heavyweight popup's window is opaque. It gets the card colour, and
        // where per-pixel translucency is supported its background is cleared
        // so the rounded corners show what lies behind.
        override fun setVisible(b: Boolean) {
            // The popup's window exists only once the popup is shown, so the base call must come
            // first.
            super.setVisible(b)
            if (!b) return
            val w = SwingUtilities.getWindowAncestor(this) ?: return
            // Setting a window background can throw where translucency is unavailable. Failures
            // are ignored and the window keeps the card colour set just before.
            runCatching {
                w.background = s.card2
                val gd = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
                    w.background = java.awt.Color(0, 0, 0, 0)
                    w.repaint()
                }
            }
        }
    }

    /** A row: label at 14pt, the accelerator hint at 12pt in faint, no icon. */
    private class Row(private val entry: WebMenuEntry, private val s: Colours) : JMenuItem(entry.label) {

        init {
            isOpaque = false
            isEnabled = entry.enabled
            border = BorderFactory.createEmptyBorder()
            font = font.deriveFont(Font.PLAIN, 14f)
            isBorderPainted = false
            isFocusPainted = false
            addActionListener { entry.run() }
        }

        override fun getPreferredSize(): Dimension {
            val fm = getFontMetrics(font)
            val hf = getFontMetrics(font.deriveFont(12f))
            // Width is 10 padding, label, 28 gap, hint, 10 padding, never below 188. A 40px label
            // with a 30px hint gives 118, so the row is 188.
            return Dimension((10 + fm.stringWidth(entry.label) + 28 +
                (if (entry.hint.isEmpty()) 0 else hf.stringWidth(entry.hint)) + 10)
                .coerceAtLeast(188), rowH)
        }

        /**
         * Unbounded width lets every row stretch to the widest row. The height stays fixed.
         */
        override fun getMaximumSize() = Dimension(Int.MAX_VALUE, rowH)

        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            if (entry.enabled && (model.isArmed || model.isRollover)) {
                g2.color = s.hover
                g2.fillRoundRect(0, 0, width, height, 16, 16)
            }
            // Disabled rows draw at alpha 114 (255 * 0.45).
            val dim = if (entry.enabled) 1f else 0.45f
            g2.font = font
            val fm = g2.getFontMetrics(font)
            // Centres the text vertically. Row 34, font height 17, ascent 13 gives baseline 8 + 13
            // = 21.
            val base = (height - fm.height) / 2 + fm.ascent
            g2.color = tone(dim, s.ink)
            g2.drawString(entry.label, 10, base)
            if (entry.hint.isNotEmpty()) {
                val hf = font.deriveFont(12f)
                g2.font = hf
                g2.color = tone(dim, s.faint)
                val hm = g2.getFontMetrics(hf)
                // The hint is right-aligned 10px from the row's right edge, matching the left
                // label padding.
                g2.drawString(entry.hint, width - 10 - hm.stringWidth(entry.hint),
                    (height - hm.height) / 2 + hm.ascent)
            }
            g2.dispose()
        }

        private fun tone(dim: Float, c: java.awt.Color) =
            java.awt.Color(c.red, c.green, c.blue, (255 * dim).toInt())
    }

    /** A separator: a 1px border-coloured rule inset 4px each side. */
    private class Line(private val s: Colours) : JComponent() {

        init {
            isOpaque = false
        }

        /**
         * Eleven pixels tall. The rule sits at height / 2, which is 5.
         */
        override fun getPreferredSize() = Dimension(10, 11)
        override fun getMaximumSize() = Dimension(Int.MAX_VALUE, 11)

        override fun paintComponent(g: Graphics) {
            g.color = s.line
            g.fillRect(4, height / 2, width - 8, 1)
        }
    }

    /**
     * Shows the themed context menu for the web view at the pointer.
     *
     * [link] is the link under the pointer, if any. [editable] and [selected]
     * gate Cut / Copy / Paste / Select all; Paste goes through [WebPaste].
     * [openTab], when given, opens a link in a new tab; [outside] opens a URL
     * in the system browser.
     */
    fun show(
        b: CefBrowser,
        frame: CefFrame?,
        link: String?,
        editable: Boolean,
        selected: Boolean,
        openTab: ((String) -> Unit)?,
        outside: (String) -> Unit,
    ) {
        // The popup is positioned relative to comp, which must be on screen.
        val comp = b.uiComponent ?: return
        if (!comp.isShowing) return
        // A missing os.name counts as not Mac.
        val ctrl = if ((System.getProperty("os.name") ?: "").startsWith("Mac")) "\u2318" else "Ctrl+"
        val entries = mutableListOf<WebMenuEntry?>()
        fun item(label: String, hint: String = "", enabled: Boolean = true, run: () -> Unit) {
            entries += WebMenuEntry(label, hint, enabled, run)
        }

        if (link != null) {
            if (openTab != null) item("Open link in a new tab") { openTab(link) }
            item("Open link in your browser") { outside(link) }
            item("Copy link address") { copyText(link) }
            // Each group ends with a separator. The menu always ends with a normal item, so no
            // separator trails.
            entries += null
        }
        if (editable) {
            // Cut and Copy stay listed but are disabled without a selection.
            item("Cut", "${ctrl}X", enabled = selected) { frame?.cut() }
            item("Copy", "${ctrl}C", enabled = selected) { frame?.copy() }
            item("Paste", "${ctrl}V") { WebPaste.paste(b, frame) }
            item("Select all", "${ctrl}A") { frame?.selectAll() }
            entries += null
        } else if (selected) {
            item("Copy", "${ctrl}C") { frame?.copy() }
            entries += null
        }
        // Back / Forward stay listed and are disabled at the ends of the history.
        item("Back", "Alt+←", enabled = b.canGoBack()) { b.goBack() }
        item("Forward", "Alt+→", enabled = b.canGoForward()) { b.goForward() }
        item("Reload", "${ctrl}R") { b.reload() }
        entries += null
        // A page without a URL makes this item do nothing.
        item("Open page in your browser") { b.url?.let(outside) }
        val menu = build(entries)
        // Pointer info can be null, for example with no mouse. Then no menu is shown.
        // convertPointFromScreen changes its argument in place, so it gets its own Point.
        val at = MouseInfo.getPointerInfo()?.location?.let { Point(it) } ?: return
        SwingUtilities.convertPointFromScreen(at, comp)
        menu.show(comp, at.x, at.y)
    }

    /**
     * Clipboard errors, such as the clipboard being busy, are swallowed, and the link is simply
     * not copied.
     */
    private fun copyText(t: String) = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(
            StringSelection(t), null)
    }
}
