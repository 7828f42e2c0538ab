/*
 * Asks the hub to create a relay code for a server from label and validity values held in Compose
 * state.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.model.Server

private suspend fun makeRelayCode(
    hub: RelayHub,
    server: Server,
    labelState: MutableState<String>,
    validState: MutableState<String>,
) {
    // Single quotes are stripped from the label before it is sent
    val lab = labelState.value.filter { it != '\'' }.trim()
    val err = hub.makeCode(server, lab, validState.value)
    // A non-null result is error text; success clears the label but keeps the validity value.
    if (err != null) {
        hub.message = err
        hub.messageBad = true
    } else {
        hub.message = ""
        labelState.value = ""
    }
}
