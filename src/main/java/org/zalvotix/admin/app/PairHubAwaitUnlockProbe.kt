/*
 * Runs one probe of the given server and wraps any thrown exception in a failed Result rather than
 * propagating it.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

internal class PairHubAwaitUnlockProbe(private val hub: PairHub, private val now: Server) {
    suspend operator fun invoke(): Result<Reach> = runCatching { hub.probe(now) }
}
