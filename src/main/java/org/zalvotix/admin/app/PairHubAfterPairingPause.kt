package org.zalvotix.admin.app

// Short pause after pairing.
internal class PairHubAfterPairingPause(private val hub: PairHub) {

    /**
     * Fixed pause whatever the server state; the caller resumes only after it.
     */
    suspend operator fun invoke() { hub.c.p.sleep(100) }
}
