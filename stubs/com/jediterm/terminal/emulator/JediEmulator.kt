/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.emulator

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.TerminalTextBuffer

/**
 * Reads what the program prints, the common VT100/xterm control sequences included, into the
 * buffer. Sequences it does not know are read to their end and dropped. [reply] carries answers
 * to the program's questions (cursor position, device attributes); [bell] rings.
 */
class JediEmulator(
    private val buffer: TerminalTextBuffer,
    private val reply: (String) -> Unit,
    private val bell: () -> Unit,
) {
    private enum class State { GROUND, ESC, CSI, OSC, OSC_ESC, STRING, STRING_ESC, CHARSET }

    private var state = State.GROUND
    private val params = StringBuilder()
    private var prefix = ' '
    private var last = ' '

    /** Cursor keys send ESC O x rather than ESC [ x (DECCKM). */
    @Volatile var applicationCursorKeys = false
        private set

    /** Reads [n] chars of [buf]; the caller holds the buffer's lock. */
    fun feed(buf: CharArray, off: Int, n: Int) {
        for (i in off until off + n) step(buf[i])
    }

    private fun step(c: Char) {
        when (state) {
            State.GROUND -> ground(c)
            State.ESC -> escape(c)
            State.CSI -> csiChar(c)
            // OSC strings, window titles included, are read and dropped in this stub, while
            // JediTerm takes OSC 0 and 2 as the window title.
            State.OSC -> when (c) {
                '\u0007' -> state = State.GROUND
                '\u001b' -> state = State.OSC_ESC
                else -> Unit
            }
            State.OSC_ESC -> state = if (c == '\\') State.GROUND else State.OSC
            State.STRING -> if (c == '\u001b') state = State.STRING_ESC
            State.STRING_ESC -> state = if (c == '\\') State.GROUND else State.STRING
            // A charset designation such as ESC ( 0 is swallowed here, so line-drawing output
            // prints as the plain characters sent, while JediTerm maps the designated graphic set.
            State.CHARSET -> state = State.GROUND
        }
    }

    private fun ground(c: Char) {
        when (c) {
            '\u0007' -> bell()
            '\b' -> buffer.backspace()
            '\t' -> buffer.tab()
            '\n', '\u000b', '\u000c' -> buffer.index()
            '\r' -> buffer.carriageReturn()
            '\u001b' -> state = State.ESC
            else -> if (c >= ' ' && c != '\u007f') { buffer.putChar(c); last = c }
        }
    }

    private fun escape(c: Char) {
        state = State.GROUND
        when (c) {
            '[' -> { state = State.CSI; params.setLength(0); prefix = ' ' }
            ']' -> state = State.OSC
            'P', 'X', '^', '_' -> state = State.STRING
            '(', ')', '*', '+' -> state = State.CHARSET
            '7' -> buffer.saveCursor()
            '8' -> buffer.restoreCursor()
            'D' -> buffer.index()
            'E' -> { buffer.carriageReturn(); buffer.index() }
            'M' -> buffer.reverseIndex()
            'c' -> { buffer.reset(); applicationCursorKeys = false }
            else -> Unit
        }
    }

    private fun csiChar(c: Char) {
        when {
            c in '0'..'9' || c == ';' || c == ':' -> params.append(if (c == ':') ';' else c)
            c in "?>=!" && params.isEmpty() -> prefix = c
            c in ' '..'/' -> Unit // intermediates: none of the handled sequences use one
            c in '@'..'~' -> { state = State.GROUND; csi(c) }
            c == '\u001b' -> state = State.ESC
            else -> Unit
        }
    }

    private fun args(): List<Int> =
        if (params.isEmpty()) emptyList() else params.split(';').map { it.toIntOrNull() ?: 0 }

    private fun csi(f: Char) {
        val a = args()
        fun arg(i: Int, default: Int = 1): Int = a.getOrNull(i)?.takeIf { it != 0 } ?: default
        val b = buffer
        if (prefix == '?') {
            if (f == 'h' || f == 'l') for (m in a) mode(m, f == 'h')
            return
        }
        if (prefix != ' ') return
        when (f) {
            '@' -> b.insertChars(arg(0))
            'A' -> b.moveVertically(-arg(0))
            'B', 'e' -> b.moveVertically(arg(0))
            'C', 'a' -> b.moveTo(b.cursorX + arg(0), b.cursorY)
            'D' -> b.moveTo(b.cursorX - arg(0), b.cursorY)
            'E' -> { b.moveVertically(arg(0)); b.carriageReturn() }
            'F' -> { b.moveVertically(-arg(0)); b.carriageReturn() }
            'G', '`' -> b.moveTo(arg(0) - 1, b.cursorY)
            'H', 'f' -> b.moveTo(arg(1) - 1, arg(0) - 1)
            'J' -> b.eraseInDisplay(a.getOrNull(0) ?: 0)
            'K' -> b.eraseInLine(a.getOrNull(0) ?: 0)
            'L' -> b.insertLines(arg(0))
            'M' -> b.deleteLines(arg(0))
            'P' -> b.deleteChars(arg(0))
            'S' -> b.scrollUp(arg(0))
            'T' -> b.scrollDown(arg(0))
            'X' -> b.eraseChars(arg(0))
            'b' -> repeat(arg(0)) { b.putChar(last) }
            'd' -> b.moveTo(b.cursorX, arg(0) - 1)
            'm' -> sgr(a)
            'r' -> b.setScrollRegion(arg(0) - 1, arg(1, b.height) - 1)
            's' -> b.saveCursor()
            'u' -> b.restoreCursor()
            'n' -> when (a.getOrNull(0)) {
                5 -> reply("\u001b[0n")
                6 -> reply("\u001b[${b.cursorY + 1};${b.cursorX + 1}R")
                else -> Unit
            }
            'c' -> if ((a.getOrNull(0) ?: 0) == 0) reply("\u001b[?1;2c")
            else -> Unit
        }
    }

    private fun mode(m: Int, on: Boolean) {
        when (m) {
            1 -> applicationCursorKeys = on
            25 -> buffer.cursorVisible = on
            // Only these private modes take effect in this stub; mouse reporting (1000 and up) and
            // bracketed paste (2004) are ignored, while JediTerm acts on them.
            47, 1047, 1049 -> buffer.useAlternateScreen(on)
            else -> Unit
        }
    }

    /** Select Graphic Rendition: colours (16, 256 and RGB), bold, underline, inverse. */
    private fun sgr(a: List<Int>) {
        val s = buffer.styleState
        var fg = s.current.foreground
        var bg = s.current.background
        var bold = s.current.bold
        var inverse = s.current.inverse
        var underline = s.current.underline
        val p = a.ifEmpty { listOf(0) }
        var i = 0
        fun extended(): TerminalColor? {
            val kind = p.getOrNull(i + 1)
            return when (kind) {
                5 -> p.getOrNull(i + 2)?.let { i += 2; TerminalColor.index(it.coerceIn(0, 255)) }
                2 -> if (i + 4 < p.size) {
                    val c = TerminalColor(p[i + 2].coerceIn(0, 255), p[i + 3].coerceIn(0, 255), p[i + 4].coerceIn(0, 255))
                    i += 4
                    c
                } else { i = p.size; null }
                else -> { i = p.size; null }
            }
        }
        while (i < p.size) {
            // Codes such as 2 (dim), 3 (italic), 5 (blink) and 8 (hidden) fall through unused in
            // this stub, while JediTerm's TextStyle carries them as options.
            when (val n = p[i]) {
                0 -> { fg = null; bg = null; bold = false; inverse = false; underline = false }
                1 -> bold = true
                4 -> underline = true
                7 -> inverse = true
                22 -> bold = false
                24 -> underline = false
                27 -> inverse = false
                in 30..37 -> fg = TerminalColor.index(n - 30)
                38 -> fg = extended() ?: fg
                39 -> fg = null
                in 40..47 -> bg = TerminalColor.index(n - 40)
                48 -> bg = extended() ?: bg
                49 -> bg = null
                in 90..97 -> fg = TerminalColor.index(n - 90 + 8)
                in 100..107 -> bg = TerminalColor.index(n - 100 + 8)
                else -> Unit
            }
            i++
        }
        s.current = TextStyle(fg, bg, bold, inverse, underline)
    }
}
