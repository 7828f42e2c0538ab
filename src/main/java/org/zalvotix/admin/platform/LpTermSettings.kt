/*
 * Builds terminal settings on the library defaults, with TermTheme colours, a 13-point monospaced
 * font times a scale factor, a 20000-line buffer, and neither bell nor copy-on-select.
 */
package org.zalvotix.admin.platform

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider
import java.awt.Font

class LpTermSettings(var scale: Float = 1f) : DefaultSettingsProvider() {
    override fun getTerminalColorPalette(): ColorPalette = TermTheme.palette
    /**
     * Re-read on each call, so a new scale takes effect; scale 1.5 gives 19.5.
     */
    override fun getTerminalFontSize(): Float = 13f * scale
    override fun getTerminalFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    override fun getDefaultStyle() = TextStyle(
        TerminalColor(TermTheme.fg.red, TermTheme.fg.green, TermTheme.fg.blue),
        TerminalColor(TermTheme.bg.red, TermTheme.bg.green, TermTheme.bg.blue),
    )
    override fun getBufferMaxLinesCount() = 20000
    override fun audibleBell() = false
    override fun copyOnSelect() = false
}
