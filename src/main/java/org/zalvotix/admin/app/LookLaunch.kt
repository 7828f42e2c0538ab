package org.zalvotix.admin.app

/** Refreshes the private network, ignoring any failure. */
internal class LookLaunch(
    private val hub: NetworksHub,
) {
    suspend fun invoke() {
        // Any failure from refresh is swallowed, so callers never see an error.
        runCatching {
            hub.c.privateNet.refresh()
        }
    }
}
