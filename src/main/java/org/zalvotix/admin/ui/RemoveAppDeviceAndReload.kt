/*
 * Removes an app device by its id, records the outcome in the error state, then reloads the device
 * list.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

private suspend fun removeAppDeviceAndReload(
    hub: PeopleHub,
    server: Server,
    d: DevRow,
    error: MutableState<String?>,
    busyDevice: MutableState<String?>,
) {
    // A null result is stored as an empty string, and a missing appId is sent as an empty string.
    error.value = hub.removeAppDevice(server, d.appId.orEmpty()) ?: ""
    hub.loadDevices(server)
    // Cleared only after the reload, so the row stays busy until loading finishes.
    busyDevice.value = null
}
