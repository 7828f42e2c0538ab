/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.emulator

import com.jediterm.core.Color

/**
 * A 256-colour palette: the 16 colours given, then xterm's 6x6x6 colour cube (16..231) and its
 * 24 greys (232..255).
 */
class ColorPaletteImpl private constructor(private val base: List<Color>) : ColorPalette() {

    private fun colour(i: Int): Color {
        val n = i.coerceIn(0, 255)
        if (n < 16) return base[n]
        if (n < 232) {
            val c = n - 16
            val step = { v: Int -> if (v == 0) 0 else 55 + v * 40 }
            return Color(step(c / 36), step((c / 6) % 6), step(c % 6))
        }
        val g = 8 + (n - 232) * 10
        return Color(g, g, g)
    }

    override fun getForegroundByColorIndex(colorIndex: Int): Color = colour(colorIndex)
    override fun getBackgroundByColorIndex(colorIndex: Int): Color = colour(colorIndex)

    companion object {
        /** xterm's default colours. */
        @JvmField
        val XTERM_PALETTE: ColorPalette = ColorPaletteImpl(
            intArrayOf(
                0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
                0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF,
            ).map { Color((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) },
        )
    }
}
