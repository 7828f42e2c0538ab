package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.SshGrant

class PairHub(private val c: Controller) {
    // Error codes noted per server id.
    private val issue: SnapshotStateMap<String, String> = mutableStateMapOf()

    // Last known good address per server id.
    private val lastGood = HashMap<String, String>()

    /** The bare host of an address: the part after `://` and before
        the path and port, with IPv6 brackets removed. Null when the
        address can't be cleaned or the host is blank. */
    private fun hostOf(address: String): String? {
        val clean = Links.cleanAddress(address) ?: return null
        val hostPort = clean.substringAfter("://").substringBefore('/')
        // IPv6 hosts keep their colons inside the brackets, so "[::1]:22" gives "::1". Cutting at
        // the first ':' would break them.
        val host = if (hostPort.startsWith("[")) {
            hostPort.substringAfter('[').substringBefore(']')
        } else {
            hostPort.substringBefore(':')
        }
        return host.ifBlank { null }
    }

    /** Rebuilds the SSH address of a paired server that has no SSH
        entry, from its last good address or else its known addresses.
        Returns true when the entry was rebuilt. */
    internal fun repairSshEntry(s: Server): Boolean {
        s.paired ?: return false
        if (!c.p.device.canRunSsh) return false
        if (c.hasSsh(s)) return false
        // Only repair when SSH was actually expected.
        if (!sshExpected(s)) return false
        // The last good address wins; otherwise the first known address that yields a host is
        // used.
        val oldHost = lastGood[s.id]?.let { hostOf(it) } ?: (addressesFor(s).firstNotNullOfOrNull(::hostOf) ?: return false)
        val idx = c.servers.indexOfFirst { it.id == s.id }
        if (idx < 0) return false
        val live = c.servers[idx]
        // A private address becomes the private host; the known public
        // host is kept then. Otherwise the found host is the new host.
        val priv = isPrivateAddress(oldHost)
        val rebuilt = live.copy(
            host = publicOf(live)?.takeIf { priv } ?: oldHost,
            privateHost = if (priv) oldHost else live.privateHost,
        )
        // The route is derived from the rebuilt entry, so it already uses the new host fields.
        c.servers[idx] = rebuilt.copy(serverUrl = routeFor(rebuilt))
        c.save()
        // Clearing the mark lets giveSsh hand the grant over again for this id.
        sshAsked.remove(s.id)
        c.p.log("check ${s.name} rebuilt its SSH address ($oldHost)")
        return true
    }

    // --- SSH entry ----------------------------------------------------

    /** Hands the server's SSH grant to this device in the background,
        once per server id. */
    private fun giveSsh(id: String, grant: SshGrant) {
        if (!c.p.device.canRunSsh) return
        // add returns false when the id is already marked, which keeps this to one hand-over per
        // id.
        if (!sshAsked.add(id)) return
        c.scope.launch { giveSshNow(id, grant) }
    }

    /** True when the server no longer trusts this device's app key. */
    internal fun revoked(r: AppResult.Err) = !r.offline && r.code == "device_revoked"

    /** When set, decides in place of the LibreVPN state whether the
        private network of a server isn't answering. */
    internal var vpnDownHook: ((Server) -> Boolean)? = null

    /** True when LibreVPN reports the server's network as wrong or
        blocked; false when that state can't be read. */
    private fun vpnNotAnswering(s: Server): Boolean = vpnDownHook?.invoke(s)
        ?: runCatching {
            // Any failure reading the network state counts as answering.
            val n = c.networks.forServer(s.id)?.let(c.networks::state)
            n is NetState.Wrong ||
                n is NetState.Blocked
        }.getOrDefault(false)

    /**
     * Checks run in order: VPN state first, then a non-ZalvoTix answer, then an online error
     * with its message, else offline.
     */
    internal fun unreachableWords(s: Server, r: AppResult.Err): String = when {
        vpnNotAnswering(s) -> "Can't reach ${s.name} over LibreVPN · " +
            "LibreVPN says it isn't answering. Check again once the private " +
            "network is back."
        r.code == "not_panel" -> "Can't reach ${s.name}'s app: the address answered, " +
            "but not as ZalvoTix. Check again in a moment."
        !r.offline && r.code != "offline" -> "Can't get an answer from ${s.name}'s app " +
            "(${r.message.trimEnd('.')}). Check again in a moment."
        else -> "Can't reach ${s.name}'s app, so SSH can't be set up from here yet. " +
            "Check again in a moment."
    }

    /**
     * Clearing the stamps lets the next healSsh try at once.
     */
    internal fun forgetHeals() {
        healAt.clear()
    }

    private val sshAsked = HashSet<String>()

    // Time of the last self-heal attempt per server, so a server that is
    // unreachable from the app can't turn every poll into a retry.
    private val healAt = HashMap<String, Long>()

    /** True when this server is expected to have SSH: it has host keys,
        or was paired with logins, or has a host and an SSH port other
        than 22. */
    private fun sshExpected(s: Server): Boolean =
        s.hostKeys.isNotEmpty() || s.paired?.logins?.isNotEmpty() == true ||
            (s.sshPort != 22 && s.host.isNotBlank())

    /** Outcome of [healSsh]: whether to try again, and a reason to show. */
    class Heal(val retry: Boolean, val reason: String? = null)

    /** Re-fetches a paired server's SSH grant from its app and rebuilds
        the SSH entry from it. Waits three minutes between attempts per
        server, one minute when [afterSkip]. */
    suspend fun healSsh(s: Server, afterSkip: Boolean = false): Heal {
        val paired = s.paired ?: return Heal(false)
        if (paired.isMember || !c.p.device.canRunSsh) return Heal(false)
        if (!sshExpected(s) && !c.hasSsh(s)) return Heal(false)
        val now = c.p.now()
        val window = if (afterSkip) AFTER_SKIP_MS else HEAL_COOLDOWN_MS
        // A missing entry counts as one full window ago, so the first attempt always passes. With
        // a 180_000 ms window, a last attempt at 1_000_000 and now at 1_100_000 gives 100_000 <
        // 180_000, so the heal is skipped.
        if (now - (healAt[s.id] ?: -window) < window) return Heal(false)
        // Stamped before the network call, so a failed or unreachable attempt also waits out the
        // window.
        healAt[s.id] = now
        c.p.log("check ${s.name} ssh heal: asking the server about this device's key")
        repairSshEntry(s)
        // This re-reads the list because repairSshEntry may have replaced the entry.
        val fresh = c.servers.find { it.id == s.id } ?: s
        val caps = withContext(c.p.io) {
            onServer(fresh) { a, k, pin -> api.capabilities(a, k, pin) }
        }
        if (caps is AppResult.Err) {
            c.p.log("check ${s.name} ssh heal: the app answered ${caps.code}")
            // Only a revoked key is recorded in issue; other errors just give words to show.
            return if (revoked(caps)) {
                issue[s.id] = caps.code
                Heal(
                    false,
                    "The server no longer accepts this device's app key. " +
                        "Pair this device again (Get me back in).",
                )
            } else {
                Heal(false, unreachableWords(fresh, caps))
            }
        }
        val grant = (caps as AppResult.Ok).value.ssh
            ?: return Heal(false, "The server didn't say how SSH is set up. Update ZalvoTix on it.")
        // This calls giveSshNow directly, so the once-per-id mark in giveSsh doesn't apply here.
        giveSshNow(s.id, grant, true)
        c.p.log("check ${s.name} ssh heal: entry rebuilt, trying again")
        return Heal(true)
    }

    // True for an IPv4 address in the RFC 1918 private ranges or the
    // CGNAT range.
    internal fun isPrivateAddress(host: String): Boolean {
        // Non-numeric parts are dropped, so hostnames end up with fewer than four numbers and give
        // false.
        val p = host.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4) return false
        return p[0] == 10 ||
            (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 100 && p[1] in 64..127)   // 100.64/10 CGNAT
    }

    companion object {
        private const val HEAL_COOLDOWN_MS = 180_000L
        private const val AFTER_SKIP_MS = 60_000L
    }
}
