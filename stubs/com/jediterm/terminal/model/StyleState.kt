/*
 * Stand-in for JetBrains JediTerm: see com/jediterm/core/Color.kt in this folder.
 */
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle

/** The style new characters are written in; null colours mean the defaults. */
class StyleState {
    @Volatile var current: TextStyle = TextStyle(null, null)

    fun reset() {
        current = TextStyle(null, null)
    }
}
