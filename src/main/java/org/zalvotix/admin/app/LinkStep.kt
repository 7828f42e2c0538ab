/*
 * Holds one step's id and title, with a state and note kept in Compose state, so views that read
 * them redraw when either changes.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One visible thing happening in the connection. */
class LinkStep(val id: String, val title: String) {
    var state by mutableStateOf(State.WAITING)
    var note by mutableStateOf("")

    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
}
