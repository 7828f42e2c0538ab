package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Restart a server through OVH. */
internal suspend fun OvhHub.restartServer(s: Server) {
    // Throws NullPointerException when the server has no OVH service name.
    provider.restart(s.provider.serviceName!!)
}
