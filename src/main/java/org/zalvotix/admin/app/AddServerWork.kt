package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WgConfig

/** Add an existing device to another server. */
private suspend fun DevicesHub.addServerWork(
    device: VpnDevice,
    done: (String?) -> Unit,
    candidate: Candidate,
    server: Server,
) {
    // Reuse the first card already known from one of the device's peers.
    val card = device.peers.firstNotNullOfOrNull { it.card }
    val (peer, err) = withContext(c.p.io) {
        addServerPeer(candidate, server, device, card)
    }
    // On failure the device is left unchanged and only the error is reported.
    if (peer == null) {
        done(err)
        return
    }
    // Any older peer for this server is dropped first, so the device keeps one peer per server.
    val nd = device.copy(peers = device.peers.filter { it.serverId != server.id } + peer)
    replace(nd)
    shown = nd.id
    val map = c.servers.associate { it.id to it.name }
    // Only the first overlap warning is passed on. None means done(null).
    val warn = WgConfig.overlaps(nd, map)
    done(if (warn.isEmpty()) null else warn.first())
}
