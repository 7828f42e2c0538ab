/*
 * One step of a removal, held as Compose state, so changing state or note redraws any UI that
 * reads them.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RemoveStep(
    val id: String,
    val label: String,
    state: State = State.WAITING,
    note: String = "",
) {
    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
    var state by mutableStateOf(state)
    var note by mutableStateOf(note)
}
