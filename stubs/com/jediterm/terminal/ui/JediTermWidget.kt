/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.ui

import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.emulator.JediEmulator
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.settings.SettingsProvider
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * A terminal as one Swing component: its [terminalPanel] shows what the [TtyConnector] reads,
 * and what is typed into it goes to the connector. [start] begins reading on a thread of its own.
 */
open class JediTermWidget(
    columns: Int,
    lines: Int,
    settingsProvider: SettingsProvider,
) : JPanel(BorderLayout()) {

    private val styleState = StyleState()
    private val textBuffer = TerminalTextBuffer(columns, lines, styleState, settingsProvider.getBufferMaxLinesCount())

    @Suppress("LeakingThis")
    val terminalPanel: TerminalPanel = createTerminalPanel(settingsProvider, styleState, textBuffer)

    @Volatile private var connector: TtyConnector? = null
    @Volatile private var reader: Thread? = null
    @Volatile private var closed = false

    private val emulator = JediEmulator(
        textBuffer,
        reply = { s -> runCatching { connector?.write(s) } },
        bell = { terminalPanel.bell() },
    )

    init {
        terminalPanel.applicationCursorKeys = { emulator.applicationCursorKeys }
        add(terminalPanel, BorderLayout.CENTER)
    }

    /** The panel this widget shows; a subclass may give its own. */
    protected open fun createTerminalPanel(
        settingsProvider: SettingsProvider,
        styleState: StyleState,
        terminalTextBuffer: TerminalTextBuffer,
    ): TerminalPanel = TerminalPanel(settingsProvider, terminalTextBuffer, styleState)

    fun setTtyConnector(ttyConnector: TtyConnector) {
        connector = ttyConnector
        terminalPanel.setTtyConnector(ttyConnector)
    }

    /** Reads the connector until its end, feeding the output to the screen. */
    fun start() {
        val c = connector ?: return
        if (reader != null) return
        reader = Thread({
            val buf = CharArray(8192)
            try {
                while (!closed) {
                    val n = c.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n == 0) continue
                    textBuffer.lock.lock()
                    try {
                        emulator.feed(buf, 0, n)
                    } finally {
                        textBuffer.lock.unlock()
                    }
                    terminalPanel.repaint()
                }
            } catch (_: Exception) {
                // The program's side closed; the screen keeps what it showed.
            }
            terminalPanel.repaint()
        }, "terminal-${c.getName()}").apply { isDaemon = true; start() }
    }

    /** Stops reading and closes the connector. */
    fun close() {
        closed = true
        runCatching { connector?.close() }
    }

    override fun requestFocusInWindow(): Boolean = terminalPanel.requestFocusInWindow()
}
