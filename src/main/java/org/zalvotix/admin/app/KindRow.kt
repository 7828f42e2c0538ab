package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One kind shown as a step, with an observable state and note.
 */
class KindRow(val id: String, val title: String) {
    /**
     * Compose state, so a change redraws whatever reads it. Each row starts waiting, with no note.
     */
    var state: LinkStep.State by mutableStateOf(LinkStep.State.WAITING)
    var note: String by mutableStateOf("")
}
