/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal

/** How a character cell is drawn. A null colour means the default one. */
class TextStyle(
    val foreground: TerminalColor?,
    val background: TerminalColor?,
    val bold: Boolean = false,
    val inverse: Boolean = false,
    val underline: Boolean = false,
) {
    override fun equals(other: Any?): Boolean =
        other is TextStyle && other.foreground == foreground && other.background == background &&
            other.bold == bold && other.inverse == inverse && other.underline == underline

    override fun hashCode(): Int =
        ((foreground?.hashCode() ?: 0) * 31 + (background?.hashCode() ?: 0)) * 8 +
            (if (bold) 1 else 0) + (if (inverse) 2 else 0) + (if (underline) 4 else 0)
}
