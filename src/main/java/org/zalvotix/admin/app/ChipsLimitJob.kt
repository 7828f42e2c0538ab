package org.zalvotix.admin.app

import kotlinx.coroutines.delay

/** Marks the chips limit as reached once CHIPS_LIMIT_MS has passed. */
internal suspend fun Controller.chipsLimitJob() {
    delay(CHIPS_LIMIT_MS)
    // Set only if the delay completes; cancelling the job first leaves it unset.
    chipsLimitReached = true
}
