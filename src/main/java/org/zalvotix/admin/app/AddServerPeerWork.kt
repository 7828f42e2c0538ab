/*
 * Adds an existing device's peer to another server: a candidate whose via is "app" uses addViaApp,
 * any other uses addOnServer with the card.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice

internal suspend fun DevicesHub.addServerPeer(
    candidate: Candidate,
    server: Server,
    device: VpnDevice,
    card: String?,
): Pair<DevicePeer?, String?> = when (candidate.via) {
    "app" -> addViaApp(server, device.publicKey, device.platform)
    else -> addOnServer(server, device.name, device.publicKey, device.platform, card)
}
