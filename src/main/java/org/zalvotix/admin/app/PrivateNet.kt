package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Cidr

// How to reach a server on the user's private network from this device, in priority order:
//
//   1. ENGINE — this device is a live member of a network whose peers carry the server's private
//               address. Then the member address of this device on that network is the answer.
//   2. DEVICE — the address recorded for this device as a peer of that server.
//   3. SYSTEM — ask the OS (`ip -o route get`) which source address it uses to reach one of the
//               server's private addresses directly, without a gateway.
class PrivateNet(private val c: Controller) {

    class Source(val address: String, val via: Via)
    enum class Via { ENGINE, DEVICE, SYSTEM }

    // Every private IPv4 address the server is known by: its private host, its VPN address, the hosts of
    // its paired endpoints, and its configured host.
    fun serverAddrs(s: Server): List<String> =
        (listOf(s.privateHost) + listOfNotNull(runCatching { c.sshVpn.vpnAddress(s) }.getOrNull())
            + (s.paired?.addresses?.map { it.substringAfter("://").substringBefore('/').substringBeforeLast(':') } ?: emptyList())
            + s.host)
            .map { it.trim() }.filter { isIpv4(it) && isPrivate(it) }.distinct()

    // 1. The ENGINE — read from the live network stats. A network only counts when it has no error and a
    //    handshake within the last 180 seconds, and when one of its peers' allowed ranges covers one of
    //    the server's addresses.
    fun fromEngine(s: Server): String? {
        // Handshake times are compared in seconds, so the clock value is divided by 1000.
        val nowSec = c.p.now() / 1000
        val addrs = serverAddrs(s); if (addrs.isEmpty()) return null
        for (st in c.networks.stats.values) {
            // A handshake of zero or less is taken as none yet. The age limit is exclusive: at now
            // 1000, a handshake at 821 (179 s) counts and one at 820 (180 s) is skipped.
            if (!st.error.isNullOrBlank() || st.handshake <= 0 || nowSec - st.handshake >= 180) continue
            val carried = st.peers.flatMap { it.allowed }
            if (carried.none { r -> addrs.any { a -> inCidr(a, r) } }) continue
            val ip = st.addresses.map { it.substringBefore('/') }.firstOrNull { isIpv4(it) && !isInternal(it) }
            if (ip != null) return ip
        }
        return null
    }

    // 2. DEVICE — the address recorded for this device as a peer of the server.
    fun fromDevice(s: Server): String? {
        return c.networks.me()?.peers
            ?.filter { it.serverId == s.id }
            ?.map { it.address }
            ?.firstOrNull { isIpv4(it) && !isInternal(it) }
    }

    // 3. SYSTEM — only asked where the OS can be asked (see `osAsked`). The first directly routed address
    //    with a usable source wins; failures of the command count as no answer.
    suspend fun fromSystem(s: Server): String? {
        if (!osAsked()) return null
        for (to in serverAddrs(s)) {
            // The command runs off the caller's thread with a 5-second limit per address, and a
            // thrown error counts as no answer.
            val r = withContext(c.p.io) { runCatching { c.p.local.run(listOf("ip", "-o", "route", "get", to), timeoutMs = 5_000) }.getOrNull() }
            // A zero exit with no usable source moves on to the next address instead of ending the
            // search.
            if (r?.exit == 0) return routeSrc(r.out) ?: continue
        }
        return null
    }

    // Only a device that is not Android and can run commands is asked for its routes.
    private fun osAsked() = c.p.device.kind != "android" && c.p.device.canRunSsh

    suspend fun addressFor(s: Server): Source? {
        // The order sets priority, and the command in the SYSTEM step only runs when both earlier
        // steps give nothing.
        fromEngine(s)?.let { return Source(it, Via.ENGINE) }
        fromDevice(s)?.let { return Source(it, Via.DEVICE) }
        fromSystem(s)?.let { return Source(it, Via.SYSTEM) }
        return null
    }

    // The SYSTEM answers per server id. `fromSystem` runs a command, so it is filled by `refresh`
    // rather than looked up per row; `onNetwork` only reads it.
    private val system: SnapshotStateMap<String, String?> = mutableStateMapOf()
    /**
     * Servers are read one after another, each possibly waiting on several commands.
     */
    suspend fun refresh() { for (s in c.servers.toList()) system[s.id] = fromSystem(s) }
    fun onNetwork(s: Server): Boolean = fromEngine(s) != null || system[s.id] != null

    companion object {
        // A dotted IPv4 address with four octets in 0..255.
        fun isIpv4(a: String) = a.split('.').let { it.size == 4 && it.all { o -> o.toIntOrNull()?.let { n -> n in 0..255 } == true } }
        // A PRIVATE (RFC 1918 + CGNAT) IPv4.
        fun isPrivate(a: String): Boolean {
            // Non-numeric parts are dropped, so "10.a.1.2" leaves three octets and is rejected.
            val o = a.split('.').mapNotNull { it.toIntOrNull() }; if (o.size != 4) return false
            return o[0] == 10 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168) || (o[0] == 100 && o[1] in 64..127)
        }
        // 192.0.0.0/24, loopback and link-local — not usable as a network address. A CGNAT address stays.
        fun isInternal(a: String): Boolean {
            val o = a.split('.').mapNotNull { it.toIntOrNull() }; if (o.size != 4) return false
            return (o[0] == 192 && o[1] == 0 && o[2] == 0) || o[0] == 127 || (o[0] == 169 && o[1] == 254)
        }
        // Does an allowed-ip CIDR overlap this address? A /0 range never counts.
        fun inCidr(addr: String, cidr: String): Boolean {
            // A /0 range is refused, so a peer routing everything would otherwise make every live
            // network count for every server.
            val r = Cidr.parse(cidr)?.takeIf { it.bits > 0 } ?: return false
            val ip = Cidr.parse(addr) ?: return false
            return r.overlaps(ip)
        }
        // iproute2: `8.8.8.8 dev tun0 src 10.13.29.9`. A route through a gateway (`via`) or a rejecting
        // route gives no answer.
        fun routeSrc(out: String): String? {
            val l = out.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
            if (Regex("\\bvia\\b").containsMatchIn(l) || Regex("\\b(unreachable|blackhole|prohibit)\\b").containsMatchIn(l)) return null
            // The pattern also matches IPv6 text, but only IPv4 is returned.
            return Regex("\\bsrc ([0-9a-fA-F:.]{3,45})").find(l)?.groupValues?.get(1)?.takeIf { isIpv4(it) && !isInternal(it) }
        }
    }
}
