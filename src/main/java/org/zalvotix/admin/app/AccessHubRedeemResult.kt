/*
 * Copies a redeem outcome into the pair hub: a null error gives DONE with the server id, otherwise
 * FAILED.
 */
package org.zalvotix.admin.app

internal suspend fun redeemResult(r: AccessHub.Redeemed, pair: PairHub) {
    if (r.error == null) {
        pair.pairedId = r.serverId
        pair.message = "Connected. It shows up as a Basic server."
        pair.phase = PairPhase.DONE
    } else {
        // The error text itself becomes the message shown for the failure.
        pair.message = r.error
        pair.phase = PairPhase.FAILED
    }
}
