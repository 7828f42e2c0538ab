package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

// Clears the lock on the user on this server.
internal suspend fun unlockUserAction(hub: UsersHub, server: Server, name: String): String? =
    hub.setLocked(server, name, false)
