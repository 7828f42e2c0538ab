package org.zalvotix.admin.app

/** One polling tick of the providers. */
internal suspend fun Controller.providersTick() {
    // A throw here propagates to the caller unhandled.
    providers.tick()
}
