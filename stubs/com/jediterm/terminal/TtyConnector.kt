/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal

import com.jediterm.core.util.TermSize

/** The program side of a terminal: what it prints is read, what is typed is written. */
interface TtyConnector {
    /** Blocks until there is output; -1 at its end. */
    fun read(buf: CharArray, offset: Int, length: Int): Int
    fun write(bytes: ByteArray)
    fun write(string: String)
    fun isConnected(): Boolean
    fun resize(termSize: TermSize)
    fun waitFor(): Int
    fun ready(): Boolean
    fun getName(): String
    fun close()
}
