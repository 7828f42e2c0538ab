/*
 * Tracks one step's progress as Compose state, starting WAITING with an empty note.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One live checklist line. */
class RLine(val step: RStep) {
    var state by mutableStateOf(RLineState.WAITING)
    var note by mutableStateOf("")
}
