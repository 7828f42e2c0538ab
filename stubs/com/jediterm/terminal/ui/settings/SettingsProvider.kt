/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.ui.settings

import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.ColorPalette
import java.awt.Font

/** What the terminal panel is drawn and behaves with. */
interface SettingsProvider {
    fun getTerminalColorPalette(): ColorPalette
    fun getTerminalFontSize(): Float
    fun getTerminalFont(): Font
    fun getDefaultStyle(): TextStyle
    fun getBufferMaxLinesCount(): Int
    fun audibleBell(): Boolean
    fun copyOnSelect(): Boolean
}
