/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal

import com.jediterm.core.Color

/** A colour as the program asked for it: an index into the palette (0..255), or RGB. */
class TerminalColor private constructor(val colorIndex: Int, private val rgb: Color?) {
    constructor(r: Int, g: Int, b: Int) : this(-1, Color(r, g, b))

    val isIndexed: Boolean get() = rgb == null

    /** The RGB colour; only for a colour that is not [isIndexed]. */
    fun toColor(): Color = rgb ?: throw IllegalStateException("indexed colour $colorIndex has no RGB of its own")

    override fun equals(other: Any?): Boolean =
        other is TerminalColor && other.colorIndex == colorIndex && other.rgb == rgb

    override fun hashCode(): Int = rgb?.hashCode() ?: (colorIndex + 0x1000000)

    companion object {
        @JvmStatic fun index(colorIndex: Int): TerminalColor = TerminalColor(colorIndex, null)
        @JvmField val BLACK: TerminalColor = index(0)
        @JvmField val WHITE: TerminalColor = index(15)
    }
}
