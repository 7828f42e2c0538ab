package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.Wg

/** Take this device off one server. An error message, or null when it's gone. */
internal fun DevicesHub.removeDeviceOnServer(peer: DevicePeer, server: Server): String? {
    if (peer.via == "app") {
        // App-paired servers use the API; not_found counts as removed.
        return when (val r = c.pair.onServerPublic(server) { a, k, pin ->
            c.pair.api.vpnDelete(a, k, pin)
        }) {
            is AppResult.Err -> if (r.code == "not_found") null else r.message
            else -> null
        }
    }
    // The name is pasted into a single-quoted shell argument, so an invalid one throws here.
    require(Wg.validName(peer.remoteName))
    // As root the helper runs directly; otherwise sudo -n fails instead of asking for a password.
    val script = "H=$helper; if [ \"\$(id -u)\" = 0 ]; then \"\$H\" device remove '${peer.remoteName}'; " +
        "else sudo -n \"\$H\" device remove '${peer.remoteName}'; fi"
    val (r, e) = c.adopt.login(server, script, 60_000)
    if (r == null) return e
    // "no such device" is an already-removed peer, which is the result we wanted.
    if (r.exit != 0 && "no such device" !in (r.out + r.err).lowercase())
        return r.out.lineSequence().lastOrNull { it.isNotBlank() }?.take(160) ?: "The server said no."
    return null
}
