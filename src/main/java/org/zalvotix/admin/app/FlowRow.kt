package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One server's row and its observable state and message. */
class FlowRow(val serverId: String, val name: String) {
    /**
     * Held in Compose state so the row redraws when either changes.
     */
    var state by mutableStateOf(RowState.WAITING)
    var message by mutableStateOf("")
}
