package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DeviceRow

class PairHub(
    private val controller: Controller,
    val devices: SnapshotStateMap<String, List<DeviceRow>>,
) {

    /** Returns `swapped[x]`, or else maps `x` onto the swapped base of an entry with the same origin.
     *  Falls back to `x` itself when nothing matches. */
    private fun followHttpsSw(swapped: HashMap<String, String>, x: String?): String? {
        if (x == null) return null
        swapped[x]?.let { return it }
        // Only the path after the origin is carried over. The swapped base loses its trailing
        // slash so the join has no double slash.
        return swapped.entries.firstOrNull { origin(it.key) == origin(x) }
            ?.let { it.value.trimEnd('/') + x.removePrefix(origin(x)) }
            ?: x
    }

    /** Records the keyring check result on the server's pairing, saving only when something changes. */
    private fun keyringUpdate(kept: Boolean, at: String?, s: Server): () -> Unit = {
        val i = controller.servers.indexOfFirst { it.id == s.id }
        val p = controller.servers.getOrNull(i)?.paired
        if (p != null && (!p.isMember || p.ownKeyring) &&
            (!p.keyringChecked || p.keyringKept != kept || kept && at != null && p.keyringAt != at)
        ) {
            // A server no longer in the list gives index -1 and a null pairing, so nothing is
            // written. When kept without a new time, the old time stays. When not kept, the time
            // is cleared.
            controller.servers[i] = controller.servers[i].copy(paired = p.copy(
                keyringKept = kept,
                keyringAt = if (kept) at ?: p.keyringAt else null,
                keyringChecked = true))
            controller.save()
        }
    }

    private fun probeCall(): (String, String, String?) -> AppResult = { a, k, pin ->
        api.capabilities(a, k, pin)
    }

    /** True for IP literal hosts: digits and dots only, or anything containing a colon. */
    private fun ipHostFilter(): (String) -> Boolean = { h ->
        h.all { it.isDigit() || it == '.' } || h.contains(':')
    }

    private fun iconCall(t: AppTile): (String, String, String?) -> AppResult = { a, k, pin ->
        api.appIcon(a, k, t.app, pin)
    }

    private fun revokeCall(d: DeviceRow): (String, String, String?) -> AppResult = { a, k, pin ->
        api.revokeDevice(a, k, d.id, pin)
    }

    private fun devicesCall(): (String, String, String?) -> AppResult = { a, k, pin ->
        api.devices(a, k, pin)
    }

    private fun movedFilter(): (Server) -> Boolean = {
        controller.serverMove.movedTo(it) != null
    }

    private fun panelSessionCall(): (String, String, String?) -> AppResult = { a, k, pin ->
        api.panelSession(a, k, pin)
    }

    companion object {
        /** True when the host is an IPv4 address in 100.64.0.0/10. */
        fun isVpnAddress(a: String): Boolean {
            val p = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
                .split('.')
                .mapNotNull { it.toIntOrNull() }
            if (p.size == 4 && p[0] == 100) {
                // A /10 under 100 fixes only the top two bits of the second octet, so that octet
                // runs from 64 to 127.
                if (p[1] in 64 until 128) return true
            }
            return false
        }

        /** Moves addresses whose host is gated behind the others, unless the API is open. */
        fun apiOrder(addresses: List<String>, gatedHosts: List<String>, apiOpen: Boolean): List<String> {
            if (!apiOpen && gatedHosts.isNotEmpty()) {
                // Locale.ROOT keeps host matching the same under every device locale.
                val gated = gatedHosts.map { it.lowercase(Locale.ROOT) }
                fun isGated(a: String): Boolean =
                    a.substringAfter("://").substringBefore('/').substringBefore(':')
                        .lowercase(Locale.ROOT) in gated
                // Each group keeps its original relative order.
                return addresses.filterNot(::isGated) + addresses.filter(::isGated)
            }
            return addresses
        }
    }

    class Heal(val retry: Boolean, val reason: String? = null)

    private class Look(val up: List<String>, val alive: Set<String>)

    private class NotPanel(val since: Long, var looks: Int)
}
