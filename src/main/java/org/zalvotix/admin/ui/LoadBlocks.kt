package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

/**
 * Loads this server's blocks through the hub. The wrapper keeps no state of its own.
 */
private suspend fun loadBlocks(hub: BlocksHub, server: Server) {
    hub.load(server)
}
