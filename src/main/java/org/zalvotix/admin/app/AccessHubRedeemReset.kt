/*
 * Calls reset, then marks the pair WORKING with no paired id and an empty target.
 */
package org.zalvotix.admin.app

internal suspend fun PairHub.redeemReset() {
    reset()
    phase = PairPhase.WORKING
    pairedId = null
    target = ""
}
