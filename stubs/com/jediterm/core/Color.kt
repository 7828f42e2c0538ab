/*
 * Stand-in for JetBrains JediTerm (com.jediterm:jediterm-core / jediterm-ui), which no Maven
 * registry reachable from this build serves. It is a small terminal of this project's own, with
 * only the classes and members that platform/LpWidget, LpPanel, LpTermSettings, TermTheme,
 * PtyConnector, JediTerminals and JediSession use, under JediTerm's names. It is not JediTerm's
 * code. Replace the stubs/ source folder with the real jars when they can be had.
 */
package com.jediterm.core

/** An RGB colour, each channel 0..255. */
open class Color(val red: Int, val green: Int, val blue: Int) {
    fun toAwt(): java.awt.Color = java.awt.Color(red, green, blue)

    override fun equals(other: Any?): Boolean =
        other is Color && other.red == red && other.green == green && other.blue == blue

    override fun hashCode(): Int = (red shl 16) or (green shl 8) or blue
}
