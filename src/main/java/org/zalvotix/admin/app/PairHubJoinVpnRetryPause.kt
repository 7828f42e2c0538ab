package org.zalvotix.admin.app

// Give the server a moment before continuing.
internal class PairHubJoinVpnRetryPause(private val hub: PairHub) {

    /**
     * Fixed 2_000 pause; the caller always waits it in full.
     */
    suspend operator fun invoke() { hub.c.p.sleep(2_000) }
}
