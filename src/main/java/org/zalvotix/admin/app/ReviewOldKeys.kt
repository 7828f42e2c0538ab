package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Removes the old keys the operator has chosen from the server. */
suspend fun reviewOldKeysStep(hub: AdoptHub, server: Server, chosen: List<String>): String? =
    hub.removeOldKeys(server, chosen)
