/*
 * Tracks one server's refresh as Compose state, starting WAITING with an empty note.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

class RefreshStep(val server: Server) {
    var state by mutableStateOf(State.WAITING)
    /** Short note on the step's result. */
    var note by mutableStateOf("")

    /**
     * Nothing here changes state; it is a public var.
     */
    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
}
