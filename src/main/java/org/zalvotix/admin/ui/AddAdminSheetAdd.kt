/*
 * Runs the sheet's add-admin request through the hub, holding the busy flag and error text in
 * Compose state around the suspending call; the private helpers only read or write those state
 * values.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Adds the typed name as an admin of the server; on no error, says so and closes the sheet. */
suspend fun addAdminSheetAdd(hub: BackupServerHub, server: Server, controller: Controller, close: () -> Unit, busy: MutableState<Boolean>, name: MutableState<String>, error: MutableState<String>) {
    setAdminBusy(busy, true)
    // A null result becomes an empty string, so any earlier message is cleared and a blank error
    // below means success.
    setAdminError(error, hub.addAdmin(server, adminName(name)).orEmpty())
    setAdminBusy(busy, false)
    if (adminError(error).isBlank()) { controller.say(adminName(name).trim() + " is added. Invite a device for them next."); close() }
}

private fun adminName(name: MutableState<String>): String {
    return name.value
}

private fun setAdminBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun setAdminError(error: MutableState<String>, value: String) {
    error.value = value
}

private fun adminError(error: MutableState<String>): String {
    return error.value
}
