/*
 * Runs any suspend action, stores its result as error text, reloads the devices, then clears the
 * busy marker.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

private suspend fun runAndReload(
    block: suspend () -> String?,
    hub: PeopleHub,
    server: Server,
    error: MutableState<String?>,
    busyDevice: MutableState<String?>,
) {
    // The block finishes before the reload starts; if it throws, the reload and busy reset are
    // skipped.
    error.value = block() ?: ""
    hub.loadDevices(server)
    busyDevice.value = null
}
