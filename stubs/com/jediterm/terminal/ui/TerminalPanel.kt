/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.ui

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.settings.SettingsProvider
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JComponent

/**
 * Draws the [TerminalTextBuffer] in a monospaced grid and sends what is typed to the connector.
 * The mouse wheel (and Shift+PageUp/PageDown) scrolls back through history; dragging selects
 * text, Ctrl+Shift+C copies it, Ctrl+Shift+V and Shift+Insert paste.
 */
open class TerminalPanel(
    private val settingsProvider: SettingsProvider,
    private val terminalTextBuffer: TerminalTextBuffer,
    private val styleState: StyleState,
) : JComponent() {

    @Volatile private var connector: TtyConnector? = null

    /** Whether cursor keys send the application form (ESC O x); set by the emulator. */
    internal var applicationCursorKeys: () -> Boolean = { false }

    private var termFont: Font = settingsProvider.getTerminalFont()
    private var boldFont: Font = termFont
    private var cellW = 8
    private var cellH = 16
    private var ascent = 12

    /** Lines scrolled back from the live screen. */
    private var scrolled = 0

    /** Selection ends as (line in history + screen, column). */
    private var selStart: Pair<Int, Int>? = null
    private var selEnd: Pair<Int, Int>? = null

    init {
        isFocusable = true
        isOpaque = true
        focusTraversalKeysEnabled = false
        reinitFontAndResize()
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = fitToSize()
        })
        addKeyListener(Keys())
        val mouse = Mouse()
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener(mouse)
    }

    internal fun setTtyConnector(c: TtyConnector) {
        connector = c
        fitToSize()
    }

    /** Reads the font again from the settings and refits the grid to it. */
    fun reinitFontAndResize() {
        termFont = settingsProvider.getTerminalFont().deriveFont(settingsProvider.getTerminalFontSize())
        boldFont = termFont.deriveFont(Font.BOLD)
        val fm = getFontMetrics(termFont)
        cellW = fm.charWidth('W').coerceAtLeast(1)
        cellH = fm.height.coerceAtLeast(1)
        ascent = fm.ascent
        preferredSize = Dimension(terminalTextBuffer.width * cellW, terminalTextBuffer.height * cellH)
        fitToSize()
        revalidate()
        repaint()
    }

    /** The grid that fits the panel, told to the buffer and the program. */
    private fun fitToSize() {
        if (width <= 0 || height <= 0) return
        val cols = (width / cellW).coerceAtLeast(1)
        val rows = (height / cellH).coerceAtLeast(1)
        val b = terminalTextBuffer
        b.lock.lock()
        val changed = try {
            (cols != b.width || rows != b.height).also { if (it) b.resize(cols, rows) }
        } finally {
            b.lock.unlock()
        }
        if (changed || connector != null) runCatching { connector?.resize(TermSize(cols, rows)) }
        repaint()
    }

    // Drawing --------------------------------------------------------------

    private fun awt(c: TerminalColor?, fallback: TerminalColor?, fg: Boolean): java.awt.Color {
        val palette = settingsProvider.getTerminalColorPalette()
        val t = c ?: fallback ?: return if (fg) java.awt.Color.WHITE else java.awt.Color.BLACK
        return (if (fg) palette.getForeground(t) else palette.getBackground(t)).toAwt()
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val def = settingsProvider.getDefaultStyle()
        val defBg = awt(def.background, null, false)
        g.color = defBg
        g.fillRect(0, 0, width, height)
        val b = terminalTextBuffer
        b.lock.lock()
        try {
            scrolled = scrolled.coerceIn(0, b.historyLinesCount)
            val first = b.historyLinesCount - scrolled
            for (row in 0 until b.height) {
                val abs = first + row
                val line = b.lineAt(abs) ?: continue
                val y = row * cellH
                for (col in 0 until minOf(line.chars.size, b.width)) {
                    val st: TextStyle? = line.styles[col]
                    var fgc = st?.foreground
                    if (st?.bold == true && fgc != null && fgc.isIndexed && fgc.colorIndex < 8) fgc = TerminalColor.index(fgc.colorIndex + 8)
                    var fg = awt(fgc, def.foreground, true)
                    var bg = awt(st?.background, def.background, false)
                    if (st?.inverse == true) { val t = fg; fg = bg; bg = t }
                    if (selected(abs, col)) { val t = fg; fg = bg; bg = t }
                    val x = col * cellW
                    if (bg != defBg) { g.color = bg; g.fillRect(x, y, cellW, cellH) }
                    val ch = line.chars[col]
                    if (ch != ' ') {
                        g.color = fg
                        g.font = if (st?.bold == true) boldFont else termFont
                        g.drawString(ch.toString(), x, y + ascent)
                    }
                    if (st?.underline == true) { g.color = fg; g.drawLine(x, y + cellH - 2, x + cellW - 1, y + cellH - 2) }
                }
            }
            if (scrolled == 0 && b.cursorVisible) {
                g.color = awt(def.foreground, null, true)
                val x = b.cursorX * cellW
                val y = b.cursorY * cellH
                if (isFocusOwner) {
                    g.setXORMode(defBg)
                    g.fillRect(x, y, cellW, cellH)
                    g.setPaintMode()
                } else {
                    g.drawRect(x, y, cellW - 1, cellH - 1)
                }
            }
        } finally {
            b.lock.unlock()
        }
    }

    // Selection and clipboard ----------------------------------------------

    private fun ordered(): Pair<Pair<Int, Int>, Pair<Int, Int>>? {
        val a = selStart ?: return null
        val z = selEnd ?: return null
        if (a == z) return null
        return if (a.first < z.first || (a.first == z.first && a.second <= z.second)) a to z else z to a
    }

    private fun selected(line: Int, col: Int): Boolean {
        val (a, z) = ordered() ?: return false
        if (line < a.first || line > z.first) return false
        if (line == a.first && col < a.second) return false
        if (line == z.first && col >= z.second) return false
        return true
    }

    private fun selectedText(): String? {
        val (a, z) = ordered() ?: return null
        val b = terminalTextBuffer
        b.lock.lock()
        try {
            return (a.first..z.first).joinToString("\n") { i ->
                val chars = b.lineAt(i)?.chars ?: CharArray(0)
                val from = if (i == a.first) a.second else 0
                val to = if (i == z.first) z.second else chars.size
                String(chars, from.coerceIn(0, chars.size), (to - from).coerceIn(0, chars.size - from.coerceIn(0, chars.size))).trimEnd()
            }
        } finally {
            b.lock.unlock()
        }
    }

    private fun copy() {
        val t = selectedText() ?: return
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(t), null) }
    }

    private fun paste() {
        val t = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull() ?: return
        send(t.replace("\r\n", "\r").replace('\n', '\r'))
    }

    private fun cellAt(e: MouseEvent): Pair<Int, Int> {
        val b = terminalTextBuffer
        val first = b.historyLinesCount - scrolled
        val row = (e.y / cellH).coerceIn(0, b.height - 1)
        val col = ((e.x + cellW / 2) / cellW).coerceIn(0, b.width)
        return (first + row) to col
    }

    // Input ----------------------------------------------------------------

    private fun send(s: String) {
        val c = connector ?: return
        if (scrolled != 0) { scrolled = 0; repaint() }
        runCatching { c.write(s) }
    }

    private inner class Keys : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            val ctrl = e.isControlDown
            val shift = e.isShiftDown
            val app = applicationCursorKeys()
            val cursor = { k: Char -> if (app) "\u001bO$k" else "\u001b[$k" }
            val seq: String? = when (e.keyCode) {
                KeyEvent.VK_ENTER -> "\r"
                KeyEvent.VK_BACK_SPACE -> "\u007f"
                KeyEvent.VK_TAB -> if (shift) "\u001b[Z" else "\t"
                KeyEvent.VK_ESCAPE -> "\u001b"
                KeyEvent.VK_UP -> cursor('A')
                KeyEvent.VK_DOWN -> cursor('B')
                KeyEvent.VK_RIGHT -> cursor('C')
                KeyEvent.VK_LEFT -> cursor('D')
                KeyEvent.VK_HOME -> cursor('H')
                KeyEvent.VK_END -> cursor('F')
                KeyEvent.VK_INSERT -> if (shift) { paste(); e.consume(); return } else "\u001b[2~"
                KeyEvent.VK_DELETE -> "\u001b[3~"
                KeyEvent.VK_PAGE_UP -> if (shift) { scrollBy(terminalTextBuffer.height / 2); e.consume(); return } else "\u001b[5~"
                KeyEvent.VK_PAGE_DOWN -> if (shift) { scrollBy(-terminalTextBuffer.height / 2); e.consume(); return } else "\u001b[6~"
                KeyEvent.VK_F1 -> "\u001bOP"
                KeyEvent.VK_F2 -> "\u001bOQ"
                KeyEvent.VK_F3 -> "\u001bOR"
                // Function keys after F4 send nothing in this stub, unlike JediTerm's key encoder,
                // which also gives F5 and up their escape sequences.
                KeyEvent.VK_F4 -> "\u001bOS"
                else -> null
            }
            if (seq != null) { send(seq); e.consume(); return }
            if (ctrl && shift && e.keyCode == KeyEvent.VK_C) { copy(); e.consume(); return }
            if (ctrl && shift && e.keyCode == KeyEvent.VK_V) { paste(); e.consume(); return }
            // Ctrl with a letter or one of @[\]^_ sends the matching control character.
            if (ctrl && !e.isAltDown) {
                val k = e.keyCode
                val code = when {
                    k in KeyEvent.VK_A..KeyEvent.VK_Z -> k - KeyEvent.VK_A + 1
                    k == KeyEvent.VK_SPACE || k == KeyEvent.VK_2 -> 0
                    k == KeyEvent.VK_OPEN_BRACKET -> 27
                    k == KeyEvent.VK_BACK_SLASH -> 28
                    k == KeyEvent.VK_CLOSE_BRACKET -> 29
                    else -> -1
                }
                if (code >= 0) { send(code.toChar().toString()); e.consume() }
            }
        }

        override fun keyTyped(e: KeyEvent) {
            val c = e.keyChar
            if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) return
            if (e.isControlDown && !e.isAltGraphDown && (e.modifiersEx and InputEvent.ALT_DOWN_MASK) == 0) return
            send(if (e.isAltDown) "\u001b$c" else c.toString())
            e.consume()
        }
    }

    private fun scrollBy(lines: Int) {
        scrolled = (scrolled + lines).coerceIn(0, terminalTextBuffer.historyLinesCount)
        repaint()
    }

    private inner class Mouse : MouseAdapter() {
        /**
         * A click here always starts a selection or pastes, unlike JediTerm, which sends mouse
         * events on to the program once it turns mouse reporting on.
         */
        override fun mousePressed(e: MouseEvent) {
            requestFocusInWindow()
            if (e.button == MouseEvent.BUTTON1) { selStart = cellAt(e); selEnd = selStart; repaint() }
            if (e.button == MouseEvent.BUTTON2) paste()
        }

        override fun mouseDragged(e: MouseEvent) {
            if (selStart != null) { selEnd = cellAt(e); repaint() }
        }

        override fun mouseReleased(e: MouseEvent) {
            if (e.button == MouseEvent.BUTTON1 && settingsProvider.copyOnSelect()) copy()
        }

        override fun mouseWheelMoved(e: MouseWheelEvent) {
            scrollBy(-e.wheelRotation * 3)
        }
    }

    internal fun bell() {
        if (settingsProvider.audibleBell()) Toolkit.getDefaultToolkit().beep()
    }
}
