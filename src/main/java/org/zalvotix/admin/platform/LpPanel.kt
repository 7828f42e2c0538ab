package org.zalvotix.admin.platform

import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.TerminalPanel
import com.jediterm.terminal.ui.settings.SettingsProvider

// our terminal panel
class LpPanel(s: SettingsProvider, st: StyleState, b: TerminalTextBuffer) :
    TerminalPanel(s, b, st) {
    // reload the font and refit the panel to it
    fun applyFont() { reinitFontAndResize() }
}
