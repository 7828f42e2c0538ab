/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.emulator

import com.jediterm.core.Color
import com.jediterm.terminal.TerminalColor

/** Turns [TerminalColor]s into RGB: indexed ones through the palette, RGB ones as they are. */
abstract class ColorPalette {
    abstract fun getForegroundByColorIndex(colorIndex: Int): Color
    abstract fun getBackgroundByColorIndex(colorIndex: Int): Color

    fun getForeground(color: TerminalColor): Color =
        if (color.isIndexed) getForegroundByColorIndex(color.colorIndex) else color.toColor()

    fun getBackground(color: TerminalColor): Color =
        if (color.isIndexed) getBackgroundByColorIndex(color.colorIndex) else color.toColor()
}
