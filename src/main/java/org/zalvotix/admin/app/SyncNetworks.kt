package org.zalvotix.admin.app

/** Sync the networks, ignoring any failure. */
suspend fun Controller.syncNetworks() {
    // The result is discarded, so callers cannot tell whether the sync succeeded.
    runCatching { networks.sync() }
}
