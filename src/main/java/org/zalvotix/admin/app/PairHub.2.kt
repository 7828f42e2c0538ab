package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppApi
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.oneapp.VpnInfo

// Picks the addresses, routes and API ways by which a paired server is reached.
class PairHub(
    private val controller: Controller,
    val api: AppApi,
    private val vpn: SnapshotStateMap<String, VpnInfo>,
    private val machine: SnapshotStateMap<String, Machine>,
    private val lastGood: HashMap<String, String>,
) {
    // When set, decides whether the VPN is up for a server.
    internal var vpnUpHook: ((Server) -> Boolean)? = null

    // Result of probing a server's ways: those that answered, and those that were reachable.
    private class Look(val up: List<String>, val alive: Set<String>)

    // VPN addresses go first while the VPN is up; otherwise the last address that worked leads.
    fun addressesFor(s: Server): List<String> {
        val a = s.paired?.addresses ?: emptyList()
        if (vpnUp(s)) {
            val vpn = a.filter { isVpnAddress(it) }
            if (vpn.isNotEmpty()) return vpn + a.filterNot { isVpnAddress(it) }
        }
        val good = lastGood[s.id]
        /**
         * A remembered address leads only while it is still among the paired addresses.
         */
        return if (good != null && good in a) listOf(good) + a.filter { it != good } else a
    }

    fun publicOf(s: Server): String? {
        val v4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        // A usable public address: present and not private.
        fun pub(a: String?): String? = a?.takeIf { it.isNotBlank() && !isPrivateAddress(it) }

        pub(s.host)?.let { return it }
        pub(machine[s.id]?.ipv4)?.let { return it }
        pub(controller.status[s.id]?.publicV4)?.let { return it }
        return s.paired?.addresses
            ?.firstNotNullOfOrNull { a -> pub(hostOf(a)) }
            ?.takeIf { v4.matches(it) || '.' in it }
    }

    fun privateAddressOf(s: Server): String? =
        s.privateHost.takeIf { it.isNotBlank() }
            ?: s.host.takeIf { it.isNotBlank() && isPrivateAddress(it) }
            ?: s.paired?.addresses?.firstNotNullOfOrNull { a -> hostOf(a)?.takeIf { isVpnAddress(a) } }
            ?: runCatching { controller.sshVpn.vpnAddress(s) }.getOrNull()

    fun routeFor(s: Server): String {
        val pub = s.host
        if (vpnUp(s) || hasNetwork(s)) {
            // With no private address found, the public host is used.
            privateAddressOf(s)?.let { return it }
        }
        return pub
    }

    private fun hasNetwork(s: Server): Boolean {
        // Once a hook is set, only the hook decides whether the private address is used.
        if (vpnUpHook != null) return false
        return s.id in controller.settings.sshPrivateLast ||
            runCatching { controller.networks.forServer(s.id) != null }.getOrDefault(false)
    }

    fun reroute(): Boolean {
        var changed = false
        for (i in 0 until controller.servers.size) {
            val s = controller.servers[i]
            val r = routeFor(s)
            if (r != s.route) {
                controller.servers[i] = s.copy(route = r)
                changed = true
            }
        }
        if (changed) {
            // A failed sync is ignored, and the method still reports the change.
            runCatching { controller.sshNames.syncRoutes() }
        }
        return changed
    }

    // Moves a private address out of the host field once a public one is known.
    fun migrateHosts(): Boolean {
        var changed = false
        for (i in 0 until controller.servers.size) {
            val s = controller.servers[i]
            if (s.host.isNotBlank() && isPrivateAddress(s.host) && s.paired != null) {
                val pub = publicOf(s) ?: continue
                // An existing private host is kept; otherwise the old host becomes the private
                // one.
                controller.servers[i] = s.copy(host = pub, privateHost = s.privateHost.ifBlank { s.host })
                changed = true
                // Known host keys are trusted under the new public host, and a failure here does
                // not undo the move.
                runCatching {
                    if (s.hostKeys.isNotEmpty()) {
                        controller.ssh.trustHostKeys(pub, s.sshPort, s.hostKeys)
                    }
                }
            }
        }
        if (changed) controller.save()
        return changed
    }

    private fun vpnUp(s: Server): Boolean {
        // The property is copied once so the null check and the call see the same value.
        val vpnUpHook = vpnUpHook
        return if (vpnUpHook != null) {
            vpnUpHook(s)
        } else {
            runCatching { controller.networks.upFor(s.id) }.getOrDefault(false)
        }
    }

    fun apiWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts ?: emptyList(), s.paired?.appApiOnHostname ?: false)

    fun directWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts ?: emptyList(), false)

    // Tries the direct ways in order; only an offline failure moves on to the next one.
    fun panelSessionAt(s: Server): Pair<String, PanelSession>? {
        val key = keyOf(s) ?: return null
        for (a in directWays(s)) {
            val r = api.panelSession(a, key, pinFor(s, a))
            if (r is AppResult.Ok) return a to r.value
            if (r is AppResult.Err && r.offline) continue
            return null
        }
        return null
    }

    fun <T> onServerPublic(s: Server, f: (String, String, String) -> AppResult<T>): AppResult<T> =
        onServer(s, f)

    // Before any way has worked, probe them all: answering ways first, then reachable ones, then the rest.
    private fun firstLookOrder(s: Server, ways: List<String>): List<String> {
        // Probing runs only with two or more ways and no last good one; a failed probe keeps the
        // given order.
        if (ways.size >= 2 && lastGood[s.id] == null) {
            val seen = runCatching {
                // This blocks the calling thread until every way is probed.
                runBlocking { look(ways, s.paired?.pins ?: emptyMap()) }
            }.getOrNull() ?: return ways
            return ways.filter { it in seen.up } +
                ways.filter { it !in seen.up && it in seen.alive } +
                ways.filter { it !in seen.up && it !in seen.alive }
        }
        return ways
    }

    companion object {
        ///Strip scheme, port, path from one stored api address.
        fun hostOf(address: String): String? {
            var x = address.trim()
            if (x.isEmpty()) return null
            val scheme = x.indexOf("://")
            if (scheme >= 0) x = x.substring(scheme + 3)
            x = x.substringBefore('/').substringBefore('?').substringBefore('#')
            // A bracketed IPv6 such as "[::1]:443" yields "::1"; an empty bracket gives null.
            if (x.startsWith("[")) return x.substring(1).substringBefore(']').ifEmpty { null }
            val colon = x.indexOf(':')
            if (colon >= 0 && x.indexOf(':', colon + 1) < 0) x = x.substring(0, colon)
            return x.ifEmpty { null }
        }

        ///True only for an IP literal (dotted-quad IPv4 or colon-hex IPv6), no hostname.
        fun isIpLiteral(host: String): Boolean {
            if (':' in host) return Regex("""^[0-9A-Fa-f:]+$""").matches(host)
            val p = host.split('.')
            return p.size == 4 && p.all { o -> o.none { !it.isDigit() } && o.toIntOrNull()?.let { it in 0..255 } == true }
        }

        ///True for the VPN's CGNAT range (100.64 - 100.127 / 100.64.0.0/10).
        fun isVpnAddress(address: String): Boolean {
            val p = address.split('.')
            if (p.size != 4) return false
            val a = p.map { it.toIntOrNull() ?: return false }
            return a[0] == 100 && a[1] in 64..127
        }

        ///Destination order for the app api. VPN addresses always come first. With isAppApi the rest
        ///of the addresses and then the panel hosts follow; otherwise the non-VPN IP literals follow,
        ///and host names come last. Empty entries and case-insensitive duplicates are dropped.
        fun apiOrder(addresses: List<String>, panelHosts: List<String>, isAppApi: Boolean): List<String> {
            val vpn = addresses.filter { isVpnAddress(it) }
            val seen = HashSet<String>()
            return if (isAppApi) {
                (vpn + addresses + panelHosts)
                        .filter { it.isNotEmpty() && it.lowercase() !in seen && seen.add(it.lowercase()) }
            } else {
                // Without the app api, VPN addresses lead, then the other IP literals; host names
                // follow only after every literal.
                val ours = vpn + addresses.filter { !isVpnAddress(it) && isIpLiteral(hostOf(it) ?: it) }
                val names = (panelHosts + addresses + vpn).filter { !isIpLiteral(hostOf(it) ?: it) }
                (ours + names).filter { it.isNotEmpty() && it.lowercase() !in seen && it.lowercase().let { k -> seen.add(k) } }
            }
        }
    }
}
