package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Probes every address concurrently on the hub's scope and maps each one to the state that
 *  probeOne reports for it. */
internal class PairStates(
    private val addresses: List<String>,
    private val hub: PairHub,
    private val pins: Map<String, String>,
    private val gatedHosts: List<String>,
) {
    /**
     * Duplicate addresses yield one entry, holding the later probe's state; any probe that throws
     * makes awaitAll throw instead.
     */
    suspend operator fun invoke(scope: CoroutineScope): Map<String, WayState> =
        addresses.map { a -> hub.c.scope.async(hub.c.p.io) { a to hub.probeOne(a, pins, gatedHosts).first } }
            .awaitAll().toMap()
}
