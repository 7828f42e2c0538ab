package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Loads the blocklist of [s] through the controller's blocks hub. */
suspend fun loadBlocks(c: Controller, s: Server) {
    // Suspends until the hub's load returns, so callers need a coroutine.
    c.blocks.load(s)
}
