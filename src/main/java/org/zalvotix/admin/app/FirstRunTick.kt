package org.zalvotix.admin.app

/** One polling tick of the first-run flow. */
internal suspend fun Controller.firstRunTick() {
    // A throw here propagates to the caller unhandled.
    firstRun.tickAnywhere()
}
