/*
 * Per-server record for the Revoke panel, starting as CHECKING with no lines; assigning state,
 * lines or note updates Compose state, so anything reading them redraws.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.model.Server

/** What the Revoke panel remembers for each server. */
class RevokeRow(val server: Server) {
    var state by mutableStateOf(RevokeState.CHECKING)
    var lines: List<RevokeLine> by mutableStateOf(emptyList())
    var note by mutableStateOf("")
    /**
     * Plain fields, so changing them alone triggers no redraw.
     */
    var user = ""
    var raw = ""
}
