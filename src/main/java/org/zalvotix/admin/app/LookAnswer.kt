package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.EngineAnswer

internal class LookAnswer(
    private val hub: NetworksHub,
) {
    /**
     * Asks the engine whether setup is needed, fills `setupNeeded` and `partner`, and hands back
     * its status when no setup is needed.
     */
    suspend fun invoke(): EngineAnswer? {
        hub.setupNeeded = hub.engine.setupNeeded()
        // Status is read only when setupNeeded is null; otherwise null is returned.
        val s = if (hub.setupNeeded == null) hub.engine.status() else null
        // partner is refreshed whether or not setup is needed.
        hub.partner = hub.engine.partner()
        return s
    }
}
