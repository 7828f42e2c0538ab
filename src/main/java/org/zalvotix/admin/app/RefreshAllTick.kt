package org.zalvotix.admin.app

/** One polling tick that refreshes all servers. */
internal suspend fun Controller.refreshAllTick() {
    // Polling ticks always pass true here.
    refreshAll(true)
}
