package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Loads this server's blocks through the hub. The wrapper keeps no state of its own.
 */
private suspend fun loadBlocks(hub: BlocksHub, server: Server) {
    hub.load(server)
}

/** Loads the blocklist of [s] through the controller's blocks hub. */
suspend fun loadBlocks(c: Controller, s: Server) {
    // Suspends until the hub's load returns, so callers need a coroutine.
    c.blocks.load(s)
}
