package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

/**
 * Sets root login for one person to the given on value. Any failure text replaces the shared error
 * line.
 */
internal class RootLoginToggle(
    private val controller: Controller,
    private val server: Server,
    private val person: AppPerson,
    private val on: Boolean,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        // A null result means the change went through, which clears the error line.
        error.value = controller.pair
            .setRootLogin(server, person.id, on) ?: ""
    }
}
