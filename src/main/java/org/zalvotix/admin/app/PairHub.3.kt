package org.zalvotix.admin.app

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class PairHub(internal val c: Controller) {

    /** id -> error code of the last probe that found this computer's key revoked or missing. */
    private val issue = androidx.compose.runtime.mutableStateMapOf<String, String>()

    /** id -> the address that last answered. */
    private val lastGood = HashMap<String, String>()

    /** id -> when a VPN address last answered. */
    private val vpnAnswered = HashMap<String, Long>()

    /** id -> when we last looked for https behind the stored http:// addresses. */
    private val schemeLook = HashMap<String, Long>()

    /** id -> when we first heard "not a panel" and how many times since. */
    private val notPanelSince = HashMap<String, NotPanel>()
    internal var notPanelMs = 4_000L
    private class NotPanel(val since: Long, var looks: Int)

    /**
     * Reads, over SSH, the TLS certificate on the port of each stored http:// address. Where one
     * is found, the address moves to https and that certificate's SHA-256 fingerprint is pinned.
     * Returns whether any address moved.
     */
    fun followHttps(s: Server, force: Boolean = false): Boolean {
        val p = s.paired ?: return false
        val http = p.addresses.filter { it.startsWith("http://") }
        if (http.isEmpty() || !c.hasSsh(s)) return false
        val now = c.p.now()
        // At most one look a minute, unless forced.
        if (!force && now - (schemeLook[s.id] ?: 0L) < 60_000) return false
        /**
         * The stamp is set before the SSH work, so a look that finds nothing or fails still counts
         * toward the one-a-minute limit.
         */
        schemeLook[s.id] = now

        val pins = HashMap(p.pins)
        val swapped = HashMap<String, String>()
        for (a in http) {
            val port = origin(a).substringAfterLast(':', "").toIntOrNull() ?: continue
            val r = c.ssh.run(
                SshCall(
                    SshTo.OfServer(s), c.bank.who(s),
                    "sh -s",
                    "PATH=/usr/bin:/bin:/usr/sbin:/sbin; export PATH\n" +
                    "printf '' | timeout 8 openssl s_client -connect 127.0.0.1:$port " +
                    "2>/dev/null | openssl x509 -noout -fingerprint -sha256 2>/dev/null\n", 30_000))
            // No fingerprint read: this address stays as it is.
            val fp = Regex("Fingerprint=([0-9A-Fa-f:]{95})").find(r.out)?.groupValues?.get(1)
                ?.replace(":", "")?.lowercase() ?: continue
            val https = "https://" + a.removePrefix("http://")
            swapped[a] = https
            // The pin is keyed by the https origin and holds 64 lowercase hex digits; a SHA-256
            // fingerprint prints as 32 bytes, 64 hex digits plus 31 colons, hence 95 characters in
            // the pattern.
            pins[origin(https)] = fp
        }
        if (swapped.isEmpty()) return false

        /**
         * The list is searched again by id; a server removed during the SSH calls is left out and
         * nothing is saved.
         */
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return false
        val now0 = c.servers[i]
        // Every stored address is rewritten, and so are the web and panel URLs.
        c.servers[i] = now0.copy(
            webUrl = swapped[now0.webUrl] ?: now0.webUrl,
            paired = p.copy(
                addresses = p.addresses.map { swapped[it] ?: it }.distinct(),
                pins = pins,
                panelUrl = swapped[p.panelUrl] ?: p.panelUrl,
            ),
        )
        lastGood.remove(s.id)
        c.save()
        c.p.log("follow https ${s.name}: ${swapped.size} address(es) moved to https")
        return true
    }

    fun <T> onServer(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> =
        onServer(s, true, f)

    private fun <T> onServer(
        s: Server, mayFollow: Boolean, f: (addr: String, key: String, pin: String?) -> AppResult<T>,
    ): AppResult<T> {
        val r = onServerOnce(s, f)
        // Nothing answered but some addresses are still http://: look for https behind them,
        // and if any moved, try once more with the updated server.
        if (mayFollow && r is AppResult.Err && r.offline &&
            s.paired?.addresses?.any { it.startsWith("http://") } == true
        ) {
            // Any failure while following https leaves the first result standing.
            val teach = runCatching { followHttps(s) }.getOrDefault(false)
            // The retry calls onServerOnce directly, so one call follows https at most once.
            if (teach) return onServerOnce(c.servers.firstOrNull { it.id == s.id } ?: s, f)
        }
        return r
    }

    private fun <T> onServerOnce(
        s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>,
    ): AppResult<T> {
        val key = keyOf(s) ?: return AppResult.Err("no_key", "This computer has lost its key for ${s.name}. Pair it again.")
        // With no ways to try, the result is "offline".
        var last: AppResult<T> = AppResult.Err("offline", "Couldn't reach ${s.name}.", offline = true)
        // One pass over the ways, in the order firstLookOrder gives.
        for (a in firstLookOrder(s, apiWays(s))) {
            val t0 = c.p.now()
            val r = f(a, key, pinFor(s, a))
            c.p.log("check ${s.name} addr=${origin(a)} ${c.p.now()-t0}ms ${if(r is AppResult.Ok)"ok" else if(r is AppResult.Err&&r.offline)"no answer" else "answered"}")
            // not_panel: this address answers but is not our panel. Keep walking, and report it
            // if nothing better answers.
            if (r is AppResult.Err && r.code == "not_panel") { last = r; continue }
            // A "no answer" never replaces a not_panel, so "answered but not our panel" wins
            // whatever the order.
            if (r is AppResult.Err && r.offline) { if ((last as? AppResult.Err)?.code != "not_panel") last = r; continue }
            // Any other answer, even a refusal, ends the walk; only a success is remembered.
            if (r is AppResult.Ok) { lastGood[s.id] = a; if (isVpnAddress(a)) vpnAnswered[s.id] = c.p.now() }
            return r
        }
        return last
    }

    fun noteKeyring(s: Server, kept: Boolean, at: String?) {
        uiNow { noteKeyringLambda(this, kept, at, s) }
    }

    /** Runs [f] on the UI dispatcher and waits for it; inline when already there. */
    private fun <T> uiNow(f: () -> T): T {
        val ui = c.p.uiDispatcher
        // Blocking on the UI dispatcher from its own thread would deadlock, so the call runs
        // inline there.
        return if (!ui.isDispatchNeeded(EmptyCoroutineContext)) f()
               else runBlocking(ui) { f() }
    }

    /** "Not a panel" is believed only after three reports spread over at least [notPanelMs]. */
    internal fun notPanelBelieved(id: String): Boolean {
        val now = c.p.now()
        // With notPanelMs 4000, reports at 0, 1 and 2 s are not believed, but a fourth at 4 s is;
        // only a successful probe resets the count.
        val n = notPanelSince.getOrPut(id) { NotPanel(now, 0) }
        n.looks++
        return n.looks >= 3 && now - n.since >= notPanelMs
    }

    fun probe(s: Server): Reach {
        val r = onServer(s) { a, k, pin -> probeLambda(this, a, k, pin) }
        return if (r is AppResult.Ok) {
            notPanelSince.remove(s.id)
            uiNow { issue.remove(s.id); applyCaps(s, r.value) }
            Reach.ONLINE
        } else when (val err = r as? AppResult.Err) {
            null -> Reach.UNREACHABLE
            else -> when {
            err.offline -> Reach.UNREACHABLE
            err.code == "not_panel" && !notPanelBelieved(s.id) ->
                // Not believed yet: keep what was shown before.
                if (c.reach[s.id] == Reach.ONLINE) Reach.ONLINE else Reach.UNREACHABLE
            else -> {
                // It answered but refused the key: note why for the UI.
                if (revoked(err) || err.code == "no_key")
                    uiNow { issue[s.id] = err.code }
                // A revoked or missing key: if a stale pairing got repaired, probe again.
                if ((err.code == "device_revoked" || err.code == "no_key") && health.repairIfStale(s))
                    return probe(s)
                // The server answered, so it counts as reachable even though it refused.
                Reach.ONLINE
            }
            }
        }
    }

}
