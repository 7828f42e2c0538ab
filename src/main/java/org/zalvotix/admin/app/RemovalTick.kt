package org.zalvotix.admin.app

/** One polling tick of the removal flow. */
internal suspend fun Controller.removalTick() {
    // A throw here propagates to the caller unhandled.
    removal.tick()
}
