package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.VpnMade
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

class PairHub(private val c: Controller) {

    // Per-server private-network note, keyed by server id.
    private val vpnNote: SnapshotStateMap<String, Pair<String, String>> = mutableStateMapOf()

    var deviceName: String = ""
        private set

    /**
     * Finish joining the private network during sign-in.
     *
     * When the network is still being made, wait and ask the server again a few times.
     * Returns a line to show the user when something matters, or null when all is well.
     */
    private suspend fun joinVpn(
        server: Server,
        keys: WgKeys,
        vpn: InviteVpn?,
        admin: Boolean = false,
    ): String? {
        if (vpn == null) {
            c.p.log("joinVpn: the answer carried no vpn block")
            return "Signed in, but the server did not offer a private network."
        }

        // The answer may say the network is still being made: wait and ask again,
        // and say so if it's still not ready.
        var v = vpn
        var made: VpnMade? = null
        if (v.pending) {
            // Up to 8 tries, 2 seconds apart, so about 16 seconds at most. repeat has no break, so
            // once made is set the remaining rounds only pass through the check below.
            repeat(8) {
                if (made == null) {
                    withContext(c.p.io) { delay(2_000) }
                    val again = withContext(c.p.io) {
                        c.devices.vpn(server)
                    }
                    // Only an Ok, non-null answer that is no longer pending ends the wait. Errors
                    // and still-pending answers just use up a try.
                    if (again is AppResult.Ok && again.value != null && !again.value!!.pending) made = again.value
                }
            }
            if (made == null) {
                c.p.log("joinVpn: the server is still making the network")
                return "Signed in. The private network is still being set up: open the app again in a minute."
            }
            // Rebuild the details from what the server made.
            v = InviteVpn(
                pending = false,
                perPerson = v.perPerson,
                deviceName = made!!.name,
                address = made!!.address,
                publicKey = null,
                serverPublicKey = made!!.serverPublicKey,
                endpoint = made!!.endpoint,
                lanEndpoint = made!!.lanEndpoint,
                allowedIps = made!!.allowedIps,
                keepalive = made!!.keepalive,
            )
        }
        val address = v.address ?: return "Signed in, but the private network gave no address."
        val serverKey = v.serverPublicKey ?: return "Signed in, but the private network gave no server key."
        // This name is the fallback peer label. Together with the public key, it is also what
        // finds an existing entry below.
        val device = Wg.nameFrom(c.enroll.deviceName())

        c.p.log("joinVpn: pieces ok")
        val peer = DevicePeer(
            serverId = server.id,
            serverLabel = v.deviceName.ifBlank { device },
            address = address.substringBefore('/'),
            serverPublicKey = serverKey,
            endpoint = v.endpoint,
            lanEndpoint = v.lanEndpoint,
            allowedIps = (v.allowedIps ?: "${address.substringBefore('/')}/32")
                .ifBlank { "${address.substringBefore('/')}/32" }
                .substringBefore(',').trim(),  // only the first range is kept
            keepalive = v.keepalive,
            null,
            source = "app",
            allowedOwn = v.allowedOwn,
        ).let { d -> PeerChecks.checked(d) } ?: run {
            // The details the server sent didn't pass the checks.
            c.p.log("joinVpn: the details were refused by the checks")
            return "Signed in, but the server sent private-network details this app does not accept."
        }

        // Whether this device already has an entry, by name and public key.
        val existing = c.settings.vpnDevices
            .firstOrNull { it.name == device && it.publicKey == keys.publicKey }
        // The copy keeps the existing id. That is what lets the filter below drop the old entry,
        // so the device is stored once.
        val joined = if (existing != null) {
            // Same device: replace any older peer for this server rather than start a second.
            existing.copy(
                peers = existing.peers.filterNot { it.serverId == server.id } + peer,
            )
        } else {
            VpnDevice(
                id = newId(),
                name = device,
                platform = c.p.device.kind,
                publicKey = keys.publicKey,
                registeredAt = c.p.now(),
                peers = listOf(peer),
                updatedAt = c.p.now(),
                deviceId = c.enroll.deviceId(),
            )
        }

        // Store the private key only for a newly made device.
        if (existing == null) {
            c.devices.keepPrivateKey(joined, keys.privateKey)
        }
        val current = c.settings
        // An entry with no peers passes the all() test. So for a new device, a same-named entry
        // with no peers is dropped as well.
        val others = current.vpnDevices.filterNot {
            // Drop this device's own entry, and for a new device any entry of the same
            // name whose peers all belong to this server.
            it.id == joined.id || (existing == null && it.name == device && it.peers.all { p -> p.serverId == server.id })
        }
        c.updateSettings(current.copy(vpnDevices = others + joined))
        // One line so a sign-in trace shows exactly what got stored.
        c.p.log("joinVpn stored net=${c.networks.netIdOf(server.id)} peers=${joined.peers.size} sameDevice=${existing != null}")
        vpnNote.remove(server.id)
        // Bring the network up with the stored device.
        c.networks.wantNow(server.id)
        // The settings are already saved at this point. A failure here is logged by class name
        // only, and sign-in still returns its usual line.
        runCatching { c.networks.useDevice(joined) }.onFailure {
            c.p.log("joinVpn useDevice failed: ${it::class.java.simpleName}")
        }

        // Tell a non-admin when this server hasn't turned on per-person limits.
        return if (v.perPerson || admin) null
               else "Signed in and on the private network. This server hasn't turned on per-person limits, so this device reaches nothing there yet."
    }

}
