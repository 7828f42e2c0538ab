/*
 * Removes a device by name, stores the result as error text, reloads the devices, then clears the
 * busy marker.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

private suspend fun removeDeviceAndReload(
    hub: PeopleHub,
    server: Server,
    name: String,
    error: MutableState<String?>,
    busyDevice: MutableState<String?>,
) {
    // A null result is stored as an empty string, so error is not null after this step.
    error.value = hub.removeDevice(server, name) ?: ""
    hub.loadDevices(server)
    busyDevice.value = null
}
