package org.zalvotix.admin.platform

import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.JediTermWidget
import com.jediterm.terminal.ui.TerminalPanel
import com.jediterm.terminal.ui.settings.SettingsProvider

// the panel takes its settings from the hook's parameters, not from a field
class LpWidget(settings: LpTermSettings) : JediTermWidget(80, 24, settings) {
    /**
     * This hook makes the widget build an LpPanel in place of the stock panel.
     */
    override fun createTerminalPanel(
        s: SettingsProvider, st: StyleState, b: TerminalTextBuffer,
    ): TerminalPanel = LpPanel(s, st, b)

    /**
     * Does nothing and yields null when the panel isn't an LpPanel.
     */
    fun applyFont() = (terminalPanel as? LpPanel)?.applyFont()
}
