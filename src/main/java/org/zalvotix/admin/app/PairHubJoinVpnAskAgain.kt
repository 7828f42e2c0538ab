package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnMade

// Fetch the VPN pieces from the running server's app API.
internal class PairHubJoinVpnAskAgain(private val hub: PairHub, private val s: Server) {

    /**
     * Only the three values that hub.onServer supplies reach vpnPieces; nothing else is sent.
     */
    suspend operator fun invoke(): AppResult<VpnMade> =
        hub.onServer(s) { a, k, pin -> hub.api.vpnPieces(a, k, pin) }
}
