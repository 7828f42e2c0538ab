/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.core.util

/** A terminal's size in character cells. */
class TermSize(val columns: Int, val rows: Int) {
    override fun equals(other: Any?): Boolean = other is TermSize && other.columns == columns && other.rows == rows
    override fun hashCode(): Int = columns * 31 + rows
    override fun toString(): String = "${columns}x$rows"
}
