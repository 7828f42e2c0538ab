package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.LeftBehind

/**
 * Wipes one left-behind entry on the server, found by id and username. It reports through the
 * shared error line.
 */
internal class LeftBehindWipe(
    private val controller: Controller,
    private val server: Server,
    private val behind: LeftBehind,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        // A null result means the wipe went through, which clears the error line.
        error.value = controller.pair
            .wipeLeft(server, behind.id, behind.username) ?: ""
    }
}
