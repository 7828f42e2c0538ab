package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Switches the server to key-only SSH login. The given key lines are not used
 * here.
 */
suspend fun hardeningKeyOnlyStep(hub: AdoptHub, server: Server, pubLines: List<String>): String? =
    hub.hardenKeyOnly(server)
