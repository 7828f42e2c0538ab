/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle
import java.util.concurrent.locks.ReentrantLock

/**
 * The terminal's text: the screen of [height] lines of [width] cells, the lines scrolled off its
 * top (at most [maxHistory]), and the cursor. Every read and change holds [lock].
 */
class TerminalTextBuffer(
    width: Int,
    height: Int,
    val styleState: StyleState,
    private val maxHistory: Int = 5000,
) {
    /** One line of cells; a null style is the default one. */
    class Line(width: Int) {
        var chars: CharArray = CharArray(width) { ' ' }
            private set
        var styles: Array<TextStyle?> = arrayOfNulls(width)
            private set

        fun resize(w: Int) {
            if (w == chars.size) return
            val c = CharArray(w) { ' ' }
            val s = arrayOfNulls<TextStyle>(w)
            chars.copyInto(c, 0, 0, minOf(w, chars.size))
            styles.copyInto(s, 0, 0, minOf(w, styles.size))
            chars = c
            styles = s
        }

        fun clear(from: Int, to: Int, style: TextStyle?) {
            for (i in from.coerceAtLeast(0) until to.coerceAtMost(chars.size)) {
                chars[i] = ' '
                styles[i] = style
            }
        }

        fun text(): String = String(chars).trimEnd()
    }

    val lock = ReentrantLock()

    var width: Int = width.coerceAtLeast(1)
        private set
    var height: Int = height.coerceAtLeast(1)
        private set

    private var screen: MutableList<Line> = MutableList(this.height) { Line(this.width) }
    private val history: ArrayDeque<Line> = ArrayDeque()

    /** Cursor column and row on the screen, from 0. */
    var cursorX: Int = 0
        private set
    var cursorY: Int = 0
        private set
    var cursorVisible: Boolean = true

    /** Set when a character went into the last column: the next one wraps first. */
    private var wrapPending = false
    private var top = 0
    private var bottom = this.height - 1
    private var saved: Triple<Int, Int, TextStyle>? = null
    private var mainScreen: MutableList<Line>? = null

    /** Bumped on every change, so a view can tell it has something new to draw. */
    @Volatile var version: Long = 0
        private set

    val historyLinesCount: Int get() = history.size

    /** Line [i] of history plus screen: 0 is the oldest history line. */
    fun lineAt(i: Int): Line? = when {
        i < 0 -> null
        i < history.size -> history[i]
        else -> screen.getOrNull(i - history.size)
    }

    private fun changed() { version++ }

    /** Erased cells keep the current background. */
    private fun blank(): TextStyle? = styleState.current.background?.let { TextStyle(null, it) }

    // Writing --------------------------------------------------------------

    fun putChar(c: Char) {
        if (wrapPending) {
            wrapPending = false
            cursorX = 0
            index()
        }
        val line = screen[cursorY]
        line.chars[cursorX] = c
        line.styles[cursorX] = styleState.current.takeIf { it.foreground != null || it.background != null || it.bold || it.inverse || it.underline }
        if (cursorX == width - 1) wrapPending = true else cursorX++
        changed()
    }

    fun carriageReturn() { cursorX = 0; wrapPending = false; changed() }

    fun backspace() {
        if (wrapPending) wrapPending = false else if (cursorX > 0) cursorX--
        changed()
    }

    fun tab() {
        cursorX = minOf(width - 1, (cursorX / 8 + 1) * 8)
        changed()
    }

    /** Down one line, scrolling the region at its bottom. */
    fun index() {
        wrapPending = false
        if (cursorY == bottom) scrollUp(1) else if (cursorY < height - 1) cursorY++
        changed()
    }

    /** Up one line, scrolling the region down at its top. */
    fun reverseIndex() {
        wrapPending = false
        if (cursorY == top) scrollDown(1) else if (cursorY > 0) cursorY--
        changed()
    }

    /** Lines leave the top of the scroll region; off the whole main screen they go to history. */
    fun scrollUp(n: Int) {
        repeat(n.coerceIn(0, bottom - top + 1)) {
            val gone = screen.removeAt(top)
            if (top == 0 && mainScreen == null) {
                history.addLast(gone)
                while (history.size > maxHistory) history.removeFirst()
            }
            screen.add(bottom, Line(width).also { it.clear(0, width, blank()) })
        }
        changed()
    }

    fun scrollDown(n: Int) {
        repeat(n.coerceIn(0, bottom - top + 1)) {
            screen.removeAt(bottom)
            screen.add(top, Line(width).also { it.clear(0, width, blank()) })
        }
        changed()
    }

    // Cursor ---------------------------------------------------------------

    fun moveTo(x: Int, y: Int) {
        cursorX = x.coerceIn(0, width - 1)
        cursorY = y.coerceIn(0, height - 1)
        wrapPending = false
        changed()
    }

    /** Up or down within the scroll region when the cursor is in it. */
    fun moveVertically(dy: Int) {
        val (lo, hi) = if (cursorY in top..bottom) top to bottom else 0 to height - 1
        moveTo(cursorX, (cursorY + dy).coerceIn(lo, hi))
    }

    fun saveCursor() { saved = Triple(cursorX, cursorY, styleState.current) }

    fun restoreCursor() {
        val s = saved ?: return
        styleState.current = s.third
        moveTo(s.first, s.second)
    }

    fun setScrollRegion(t: Int, b: Int) {
        if (t < b && t >= 0 && b < height) { top = t; bottom = b } else { top = 0; bottom = height - 1 }
        moveTo(0, 0)
    }

    // Erasing and editing --------------------------------------------------

    /** 0: cursor to end, 1: start to cursor, 2: whole line. */
    fun eraseInLine(mode: Int) {
        val line = screen[cursorY]
        when (mode) {
            0 -> line.clear(cursorX, width, blank())
            1 -> line.clear(0, cursorX + 1, blank())
            else -> line.clear(0, width, blank())
        }
        changed()
    }

    /** 0: cursor to end, 1: start to cursor, 2: whole screen, 3: also history. */
    fun eraseInDisplay(mode: Int) {
        when (mode) {
            0 -> { eraseInLine(0); for (y in cursorY + 1 until height) screen[y].clear(0, width, blank()) }
            1 -> { eraseInLine(1); for (y in 0 until cursorY) screen[y].clear(0, width, blank()) }
            else -> {
                for (y in 0 until height) screen[y].clear(0, width, blank())
                if (mode == 3) history.clear()
            }
        }
        changed()
    }

    fun eraseChars(n: Int) { screen[cursorY].clear(cursorX, cursorX + n.coerceAtLeast(1), blank()); changed() }

    fun insertChars(n: Int) {
        val line = screen[cursorY]
        val k = n.coerceIn(1, width - cursorX)
        line.chars.copyInto(line.chars, cursorX + k, cursorX, width - k)
        line.styles.copyInto(line.styles, cursorX + k, cursorX, width - k)
        line.clear(cursorX, cursorX + k, blank())
        changed()
    }

    fun deleteChars(n: Int) {
        val line = screen[cursorY]
        val k = n.coerceIn(1, width - cursorX)
        line.chars.copyInto(line.chars, cursorX, cursorX + k, width)
        line.styles.copyInto(line.styles, cursorX, cursorX + k, width)
        line.clear(width - k, width, blank())
        changed()
    }

    /** Lines inserted or deleted at the cursor push the rest of the scroll region. */
    fun insertLines(n: Int) {
        if (cursorY !in top..bottom) return
        val t = top
        top = cursorY
        scrollDown(n)
        top = t
        cursorX = 0
    }

    fun deleteLines(n: Int) {
        if (cursorY !in top..bottom) return
        val t = top
        top = cursorY
        // Lines deleted here never go to history.
        repeat(n.coerceIn(0, bottom - top + 1)) {
            screen.removeAt(top)
            screen.add(bottom, Line(width).also { it.clear(0, width, blank()) })
        }
        top = t
        cursorX = 0
        changed()
    }

    // Screens and size -----------------------------------------------------

    /** The alternate screen (full-screen programs): the main one and the cursor come back after. */
    fun useAlternateScreen(on: Boolean) {
        if (on && mainScreen == null) {
            saveCursor()
            mainScreen = screen
            screen = MutableList(height) { Line(width) }
            moveTo(0, 0)
        } else if (!on && mainScreen != null) {
            screen = mainScreen!!
            mainScreen = null
            restoreCursor()
        }
        changed()
    }

    fun reset() {
        mainScreen?.let { screen = it }
        mainScreen = null
        styleState.reset()
        top = 0; bottom = height - 1
        cursorVisible = true
        eraseInDisplay(2)
        moveTo(0, 0)
    }

    /** Lines off the top of a shorter screen go to history, so the cursor's line stays. */
    fun resize(w: Int, h: Int) {
        val nw = w.coerceAtLeast(1)
        val nh = h.coerceAtLeast(1)
        if (nw == width && nh == height) return
        val all = listOfNotNull(mainScreen) + listOf(screen)
        for (s in all) for (l in s) l.resize(nw)
        if (nh < height) {
            val off = (cursorY - (nh - 1)).coerceAtLeast(0)
            repeat(off) {
                val gone = screen.removeAt(0)
                if (mainScreen == null) history.addLast(gone)
            }
            while (screen.size > nh) screen.removeAt(screen.size - 1)
            mainScreen?.let { m -> while (m.size > nh) m.removeAt(0) }
            cursorY -= off
        } else {
            while (screen.size < nh) screen.add(Line(nw))
            mainScreen?.let { m -> while (m.size < nh) m.add(Line(nw)) }
        }
        while (history.size > maxHistory) history.removeFirst()
        width = nw
        height = nh
        top = 0
        bottom = nh - 1
        cursorX = cursorX.coerceIn(0, nw - 1)
        cursorY = cursorY.coerceIn(0, nh - 1)
        wrapPending = false
        changed()
    }
}
