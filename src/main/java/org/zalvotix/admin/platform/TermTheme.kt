package org.zalvotix.admin.platform

import com.jediterm.core.Color
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.emulator.ColorPaletteImpl

/** Terminal colours: the window background, the default foreground and background, and the
 *  16 ANSI colours; higher colour indices fall back to the xterm palette. */
object TermTheme {
  /**
   * ARGB with a fully opaque alpha; the RGB part matches bg.
   */
  val background = androidx.compose.ui.graphics.Color(0xFF0A0F24)

  /**
   * Splits 0xRRGGBB into channels: 0xE6EDF7 gives (230, 237, 247).
   */
  private fun toColor(rgb: Int): Color =
    Color((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)

  val fg: Color = toColor(0xE6EDF7)  // default text colour
  val bg: Color = toColor(0x0A0F24)  // default background

  // ANSI colours 0-15: the eight normal colours, then their bright variants.
  private val ansi16: List<Color> = intArrayOf(
    0x1A2342, 0xF87171, 0x34D399, 0xFBBF24,
    0x60A5FA, 0x8B5CF6, 0x00D4FF, 0xC9D4E8,
    0x4A5878, 0xFCA5A5, 0x6EE7B7, 0xFDE68A,
    0x93C5FD, 0xA78BFA, 0x67E8F9, 0xF5F8FF,
  ).map { toColor(it) }

  val palette: ColorPalette = object : ColorPalette() {
    // Indices 0-15 use the theme's own colours; 16 and above take the xterm foreground and
    // background.
    override fun getForegroundByColorIndex(i: Int): Color =
      if (i < 16) ansi16[i] else ColorPaletteImpl.XTERM_PALETTE.getForeground(TerminalColor.index(i))
    override fun getBackgroundByColorIndex(i: Int): Color =
      if (i < 16) ansi16[i] else ColorPaletteImpl.XTERM_PALETTE.getBackground(TerminalColor.index(i))
  }
}
