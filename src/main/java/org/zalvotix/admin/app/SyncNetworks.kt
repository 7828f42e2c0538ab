package org.zalvotix.admin.app

import kotlin.coroutines.cancellation.CancellationException

/** Sync the networks, ignoring any failure. */
suspend fun Controller.syncNetworks() {
    // The result is discarded, so callers cannot tell whether the sync succeeded.
    runCatching { networks.sync() }.onFailure { if (it is CancellationException) throw it }
}
