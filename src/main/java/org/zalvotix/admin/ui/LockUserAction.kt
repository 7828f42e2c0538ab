package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

// Locks the user on this server.
internal suspend fun lockUserAction(hub: UsersHub, server: Server, name: String): String? =
    hub.setLocked(server, name, true)
