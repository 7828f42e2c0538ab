/*
 * Regenerates the key of one server through the controller's bank, stores the returned text as the
 * error state, then clears the busy flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal class RegenerateKeyAction(
    private val controller: Controller,
    private val server: Server,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        val result = controller.bank.regenerate(server)
        errorState.value = result
        busyState.value = false
    }
}
