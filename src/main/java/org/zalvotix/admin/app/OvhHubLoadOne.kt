package org.zalvotix.admin.app

import org.zalvotix.admin.provider.RemoteServer

/** Looks up a single server by its id. */
internal suspend fun OvhHub.loadOneRemote(name: String): RemoteServer? =
    provider.servers().firstOrNull { it.id == name }
