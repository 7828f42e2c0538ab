package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.vpn.VpnDevice

/** Take the device off every server still using it. Each server's result goes to [done]. */
internal suspend fun DevicesHub.removeDeviceOnServers(device: VpnDevice, done: (DevicesHub.Revoke) -> Unit) {
    // Runs server by server; a server gone from the roster reports its id, not a name, with a null
    // error.
    val results = device.peers.map { peer ->
        val server = c.servers.firstOrNull { it.id == peer.serverId }
            ?: return@map peer.serverId to null // server no longer on the roster: nothing to do here
        val err = withContext(c.p.io) { removeDeviceOnServer(peer, server) }
        server.name to err
    }
    val failed = results.filter { it.second != null }.map { it.first }
    // Matched by name, so peers of servers gone from the roster never stay pending.
    val pendingIds = device.peers.filter { peer ->
        c.servers.firstOrNull { it.id == peer.serverId }?.name in failed
    }.map { it.serverId }
    // The record and the stored key are dropped only once no server failed.
    if (pendingIds.isEmpty()) {
        save(devices.filterNot { it.id == device.id })
        dropNewKey(device)
        c.p.secrets.delete("vpnkey:${device.id}")
        if (shown == device.id) shown = null
        c.say("${device.name} was taken off every server.")
    } else {
        // Keep the record for the servers that still hold the device.
        replace(
            device.copy(
                peers = device.peers.filter { it.serverId in pendingIds },
                revokePending = pendingIds,
            ),
        )
        c.say("${device.name} is still on ${failed.joinToString(", ")}. Try again when they answer.", true)
    }
    done(DevicesHub.Revoke(results))
}
