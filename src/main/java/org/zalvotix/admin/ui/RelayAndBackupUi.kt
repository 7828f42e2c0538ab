package org.zalvotix.admin.ui

import org.zalvotix.admin.app.RelayCode
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.model.Server

/** Withdraws one relay code via [RelayHub.cancelCode]. If the hub returns an error,
 *  it is shown as a bad message on the hub. */
suspend fun cancelRelayCode(hub: RelayHub, server: Server, code: RelayCode) {
    // A null result leaves message and messageBad untouched, so any earlier text stays.
    hub.cancelCode(server, code.id)?.let { e -> hub.message = e; hub.messageBad = true }
}
