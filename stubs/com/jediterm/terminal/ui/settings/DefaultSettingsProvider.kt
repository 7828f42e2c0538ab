/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.ui.settings

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.emulator.ColorPaletteImpl
import java.awt.Font

/** Plain defaults: xterm colours, a 14 pt monospaced font, black on white, 5000 lines kept. */
open class DefaultSettingsProvider : SettingsProvider {
    override fun getTerminalColorPalette(): ColorPalette = ColorPaletteImpl.XTERM_PALETTE
    override fun getTerminalFontSize(): Float = 14f
    override fun getTerminalFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, getTerminalFontSize().toInt())
    override fun getDefaultStyle(): TextStyle = TextStyle(TerminalColor.BLACK, TerminalColor.WHITE)
    override fun getBufferMaxLinesCount(): Int = 5000
    override fun audibleBell(): Boolean = true
    override fun copyOnSelect(): Boolean = false
}
