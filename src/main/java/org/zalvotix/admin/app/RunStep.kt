package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One line of the running view. `typicalSecs` is how long the step usually takes. */
class RunStep(val id: String, val title: String, val typicalSecs: Int, state: RunState = RunState.PENDING) {
    /**
     * The constructor argument is only the starting value; later changes go through this Compose
     * state.
     */
    var state by mutableStateOf(state)
    var tookSecs by mutableStateOf(0L)
    var note by mutableStateOf("")
}
