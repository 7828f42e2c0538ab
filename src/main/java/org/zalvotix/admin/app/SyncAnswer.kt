package org.zalvotix.admin.app

import kotlinx.coroutines.sync.withLock

import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec

/** Applies the networks to the engine, serialised behind [NetworksHub.applyLock]. */
internal class SyncAnswer(
    private val hub: NetworksHub,
    private val specs: List<NetSpec>,
) {
    suspend fun invoke(): EngineAnswer? {
        // While setup is still needed, networks are not pushed to the engine.
        hub.setupNeeded = hub.engine.setupNeeded()
        // Apply is skipped only when setup is needed and specs is non-empty; an empty list is
        // still applied.
        val answer = if (hub.setupNeeded != null && specs.isNotEmpty()) null
        else hub.applyLock.withLock { hub.engine.apply(specs) }
        // partner is refreshed even when apply was skipped.
        hub.partner = hub.engine.partner()
        return answer
    }
}
