package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Cidr
import org.zalvotix.admin.vpn.WgConfFile

/**
 * Finds servers whose private network overlaps another range this machine
 * can see: other servers, other networks, and ranges routed locally. It asks
 * whether ranges overlap rather than whether they are equal, and can move a
 * server to a /24 that intersects none of them.
 */
class RangeClashHub(private val c: Controller) {

    private val pool = Cidr.parse("100.64.0.0/10")!!

    var busy by mutableStateOf<String?>(null)

    private fun serverRange(s: Server): Cidr? {
        c.sshVpn.vpnRange(s)?.let { Cidr.parse(it)?.let { c -> return c } }
        // A peer toward this server is on its network. Widen to the /24
        // because the stored value is the one address.
        for (p in c.devices.devices.flatMap { it.peers }) {
            if (p.serverId != s.id) continue
            val c = Cidr.parse(p.allowedIps) ?: continue
            return Cidr(c.base and 0xFFFFFF00L, 24)
        }
        return null
    }

    /** Every used range other than [except]'s own, each with a name for the
     *  person. */
    private fun others(except: Server): List<Pair<String, Cidr>> {
        val out = mutableListOf<Pair<String, Cidr>>()
        for (s in c.servers) {
            if (s.id == except.id) continue
            serverRange(s)?.let { out += s.name to it }
        }
        // Other networks, leaving out server-owned and full ones; single
        // addresses are not ranges.
        for (row in c.networks.rows()) {
            if (row.ofServer || row.full) continue
            for (part in row.range.split(',')) {
                val c = Cidr.parse(part.trim()) ?: continue
                // Only the first overlap is reported, even when several exist.
                if (c.bits < 32) out += row.title to c
            }
        }
        // Whatever this machine is already routing.
        val ours = c.devices.devices.flatMap { d -> d.peers.map { it.address } }.toSet()
        for ((name, range) in c.p.net.localRanges()) {
            val c = Cidr.parse(range) ?: continue
            // Our own tunnels come back too. They are not a clash.
            if (range.substringBefore('/') in ours) continue
            out += name to c
        }
        return out
    }

    /** The clash for [s] right now, or null. */
    fun clashOf(s: Server): RangeClash? {
        val mine = serverRange(s) ?: return null
        val hit = others(s).firstOrNull { (_, c) -> c.overlaps(mine) } ?: return null
        return RangeClash(s, mine.toString(), hit.first)
    }

    fun all(): List<RangeClash> = c.servers.mapNotNull { clashOf(it) }

    fun words(k: RangeClash): String =
        "Its private network (${k.mine}) overlaps ${k.other}. One of them won't work."

    /**
     * A /24 inside the pool that intersects nothing found, drawn with
     * [random]; null when 200 tries found none.
     */
    fun pick(s: Server, random: (Int) -> Int): String? {
        // The server's current range counts as used, so the pick always differs from where it is
        // now.
        val used = others(s).map { it.second } + listOfNotNull(serverRange(s))
        for (i in 0 until 200) {
            val c = Cidr(pool.base + random(1 shl 14).toLong() * 256, 24)
            if (used.none { it.overlaps(c) }) return c.toString()
        }
        return null
    }

    /**
     * Move [s] off everything else. Returns a message for the person, or
     * null.
     */
    suspend fun newRange(s: Server): String? {
        if (busy != null) return "Already working on a server."
        // Four random bytes are folded into a non-negative 31-bit value, then reduced modulo n to
        // 0 until n.
        val cidr = pick(s) { n -> c.p.crypto.randomBytes(4).fold(0) { acc, b -> (acc * 31 + (b.toInt() and 0xFF)) and 0x7FFFFFFF } % n }
            ?: return "No free range was found."
        // The range is checked before it becomes a CLI argument.
        if (!LpCli.plainValue(cidr)) return "That range looks wrong."
        // Set only after the early returns, and cleared in finally, so a failed run never leaves
        // every server blocked.
        busy = s.id
        return try {
            val r = c.health.lp(s, *arrayOf("security", "vpn", "renumber", "--json", "--to",
                cidr), timeoutSec = 120)
            when {
                "lp-no-cli" in r.out -> "ZalvoTix isn't on ${s.name}."
                // ssh itself exits with 255 when the connection fails.
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                // The last non-blank output line, capped at 160 characters, is shown as the
                // reason.
                r.exit != 0 -> r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."
                else -> {
                    val doc = LpCli.json(r.out) ?: return "${s.name}'s answer could not be read. Its " +
                        "private network may have moved: check Networks."
                    // The move already succeeded here, so a missing local peer gives no message
                    // rather than an error.
                    val me = c.networks.me() ?: return null
                    val peer = me.peers.firstOrNull { it.serverId == s.id } ?: return null
                    val dev = (doc["devices"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                        ?.firstOrNull { (it["name"] as? JsonPrimitive)?.content == peer.remoteName }
                    val conf = (dev?.get("config") as? JsonPrimitive)?.content
                        ?.let { WgConfFile.parse(it) }
                    val fresh = conf?.addresses?.firstOrNull()?.substringBefore('/')
                        ?: (dev?.get("new") as? JsonPrimitive)?.content
                    if (fresh == null) return "${s.name} moved to $cidr, but this device's new " +
                        "address wasn't in its answer. Add this device again from People."
                    val newAi = conf?.peers?.firstOrNull()?.allowedIps?.joinToString(", ")
                        ?.takeIf { it.isNotBlank() } ?: "$fresh/32"
                    val np = peer.copy(address = fresh, allowedIps = newAi)
                    val st = c.settings
                    c.updateSettings(st.copy(vpnDevices = st.vpnDevices.map {
                        if (it.id == me.id) it.copy(peers = it.peers.map { q ->
                            if (q.serverId == s.id) np else q }) else it
                    }))
                    c.networks.keyOverride.clear()
                    c.networks.syncNow()
                    c.health.refresh(s)
                    c.notices.tell("${s.name}'s private network moved",
                        "It is now ${(doc["new_subnet"] as? JsonPrimitive)?.content ?: cidr}. Other devices pick up their new " +
                            "settings the same way a key refresh reaches them.")
                    null
                }
            }
        } finally { busy = null }
    }
}
