/*
 * Awaits one key removal through the controller's bank and reports the outcome through two Compose
 * states the caller owns and watches.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

private class RemoveKeyAction(
    private val controller: Controller,
    private val server: Server,
    private val fingerprint: String,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        val result = controller.bank.removeKey(server, fingerprint)
        // Whatever removeKey returns, null included, replaces the old message before busy is
        // cleared, so the message is already set when busyState turns false.
        errorState.value = result
        busyState.value = false
    }
}
