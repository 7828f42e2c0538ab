package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.VaultLinkStandby

/**
 * Keeps copies of a server's vault apps on Backup Servers: sets them up and withdraws them,
 * fills in the missing ones, repoints copies whose fetch address went stale, removes leftovers,
 * and tells the user once when a standby has been behind too long.
 */
class VaultCopyHub(internal val c: Controller) {

    /** The copy run on screen, if any. */
    var run by mutableStateOf<VaultCopyRun?>(null)

    /** The machines the real app uses for a copy run. */
    private val realOps: (Server, Server, String) -> VaultCopyOps = { s, b, app ->
        RealVaultCopyOps(c, s, b, app)
    }

    /** Where a run's machines come from; the tests hand in fakes. */
    var opsFor: (Server, Server, String) -> VaultCopyOps = realOps

    /** Machines for repointing one copy, when handed in; otherwise they come from [opsFor]. */
    internal var opsForCopy: ((Server, Server, VcCopyRow) -> VaultCopyOps)? = null

    /** Each Backup Server's standbys as last read, by its id. */
    val rows: SnapshotStateMap<String, List<VcCopyRow>> = mutableStateMapOf()

    /** Each Backup Server's standbys that match no copy the app keeps, with the server id they name. */
    private val extrasOf = HashMap<String, List<Pair<String, VcCopyRow>>>()

    /** When a standby was first seen behind, by its key. */
    private val amberAt = HashMap<String, Long>()

    /** The keys already told about being behind. */
    private val told = HashSet<String>()

    /** Whether a server is joined to the app. A test hands one in; otherwise its network is asked. */
    internal var joinedHook: ((Server) -> Boolean)? = null

    /** Set while a copy run is being started, before [run] says it is running. */
    @Volatile
    private var starting = false

    /** The Backup Servers the app can reach over SSH, the online ones first. */
    internal fun backupServers(): List<Server> =
        c.backupServers.backupServers().filter { c.hasSsh(it) }
            .sortedBy { if (c.reach[it.id] == Reach.ONLINE) 0 else 1 }

    /** The ids of all Backup Servers, in their own order. */
    private fun backupOrder(): List<String> = c.backupServers.backupServers().map { it.id }

    /**
     * A server with no app list counts as running none.
     */
    fun runsLibreVault(s: Server): Boolean = "librevault" in (s.apps ?: emptyList())

    /** The vault apps a server runs. */
    fun vaultApps(s: Server): List<String> = Standbys.APPS.filter { it in (s.apps ?: emptyList()) }

    /** Where a server stands with its copies. */
    fun stateOf(s: Server): String =
        VaultCopyState.of(s.vaultCopies.isNotEmpty(), backupServers().isNotEmpty(), runsLibreVault(s))

    /** The standbys a server keeps, in the order they were set up. */
    fun standbysOf(s: Server): List<StandbyInfo> = s.vaultCopies.mapIndexed { index, key ->
        val host = StandbyKey.host(key)
        val app = StandbyKey.app(key)
        // No reading yet for that Backup Server leaves the row null.
        val row = rows[host]?.let { Standbys.read(it, c.servers.toList()).chosen[s.id to app] }
        StandbyInfo(
            key,
            host,
            c.servers.firstOrNull { it.id == host }?.name ?: "Backup Server",
            app,
            index,
            row,
        )
    }

    /** Whether the server on the other end of a link is in the app and joined to it. */
    private fun joinedTo(serverId: String): Boolean {
        val s = c.servers.firstOrNull {
            // A server matches by its own id or by the id the Backup Server list gives it.
            it.id == serverId || c.backupServers.idOf(it) == serverId
        } ?: return false
        // The hook wins when set; a network lookup that throws counts as not joined.
        return joinedHook?.invoke(s)
            ?: runCatching { c.networks.forServer(s.id) != null }.getOrDefault(false)
    }

    /** The standbys of a server that its link can reach, for the link to watch. */
    fun linkStandbys(s: Server): List<VaultLinkStandby> = standbysOf(s).mapNotNull { x ->
        val r = x.row ?: return@mapNotNull null
        // Only standbys on a joined Backup Server, with an address, port and certificate.
        if (!joinedTo(x.host)) return@mapNotNull null
        // A port of zero or below, or a blank address or certificate, leaves the standby out.
        if (r.address.isBlank() || r.port <= 0 || r.certSha256.isBlank()) return@mapNotNull null
        VaultLinkStandby(
            x.key,
            x.hostName,
            "backup",
            x.order,
            r.address,
            r.port,
            r.certSha256,
            if (r.late && r.state == "ok") "late" else r.state,
            x.app,
            r.fetchedMs?.let {
                // Whole seconds only: 12_345 ms becomes 12_000, so the text carries no fraction of
                // a second.
                Instant.ofEpochMilli(it / 1000 * 1000).toString()
            } ?: "",
        )
    }

    /** Whether a copy run is going or being started. */
    val busy: Boolean
        get() = run?.running == true || starting

    // ----- copy, and withdraw -----

    /**
     * Sets up a copy of a server's vault app on a Backup Server, or stops keeping one, after the
     * servers' setup has finished.
     * @param action "on" to keep a copy, "off" to stop keeping one.
     * @param standbyId The Backup Server to use, when one is named.
     * @param app The vault app; blank means LibreVault.
     * @return What the page shows.
     */
    suspend fun copy(
        serverId: String,
        action: String,
        standbyId: String = "",
        app: String = "",
    ): CopyResult {
        // An unknown action is refused before any waiting or state is touched.
        val turningOn = when (action) {
            "on" -> true
            "off" -> false
            else -> return CopyResult(false, "The request wasn't understood.")
        }
        val vaultApp = app.ifBlank { "librevault" }
        // Blank means LibreVault; any other name must be one of Standbys.APPS.
        if (vaultApp !in Standbys.APPS) return CopyResult(false, "The request wasn't understood.")
        // Member servers are left out; an entry with no pairing counts as not a member.
        var s = c.servers.firstOrNull { it.id == serverId && it.paired?.isMember != true }
            ?: return CopyResult(false, "That server isn't in the app.")
        if (busy) return CopyResult(false, "Another copy is being set up. Try again when it has finished.")
        // Set only after the busy check; the finally below clears it on every return, refusals
        // included.
        starting = true
        try {
        // Wait for the servers' setup to finish; while it waits, the copy screen shows a note.
        val s0 = s
        var opened = false
        val settled = c.autoSetup.settle(listOf(s0) + backupServers()) { waiting ->
            if (waiting) {
                val r = VaultCopyRun(
                    s0.id,
                    s0.name,
                    backupServers().firstOrNull()?.name ?: "the LibreBackup",
                    turningOn,
                    opsFor(s0, s0, vaultApp),
                )
                r.waitingNote = "Waiting for setup to finish"
                run = r
                opened = true
                c.go(Screen.VaultCopy(s0.id))
            }
        }
        // Closes the early screen only when it was opened, so a refusal before any waiting leaves
        // navigation alone.
        fun refuse(message: String): CopyResult {
            if (opened) {
                run = null
                c.goBack()
            }
            return CopyResult(false, message)
        }

        if (!settled) {
            return refuse("The setup of ${s0.name} hasn't finished yet. Try again in a few minutes.")
        }
        // The server may have been removed while its setup finished.
        s = c.servers.firstOrNull { it.id == serverId && it.paired?.isMember != true }
            ?: return refuse("That server isn't in the app.")

        val backup = if (!turningOn) {
            // The named Backup Server's copy, else the first one kept for this app.
            val copy = standbyId.takeIf { it.isNotBlank() }?.let { StandbyKey.of(it, vaultApp) }
                ?: s.vaultCopies.firstOrNull { StandbyKey.app(it) == vaultApp }
                ?: return refuse("No copy is kept for ${s.name}.")
            // A copy named by the request must be one the server keeps.
            if (copy !in s.vaultCopies) return refuse("No copy is kept for ${s.name}.")
            c.servers.firstOrNull { it.id == StandbyKey.host(copy) }
                ?: return refuse("The LibreBackup that holds the copy isn't in the app any more.")
        } else {
            if (backupServers().isEmpty() && vaultApp in (s.apps ?: emptyList())) {
                return refuse("Add a LibreBackup first.")
            }
            if (vaultApp !in (s.apps ?: emptyList())) {
                val which = if (vaultApp == "librevault") "LibreVault" else "that vault"
                return refuse("${s.name} doesn't run $which.")
            }
            // The server's host key is needed first.
            if (hostKey(s) == null) {
                return refuse("The app doesn't know ${s.name}'s host key yet. Open the server once, then try again.")
            }
            // Which one is the request's, when it names one; otherwise the first without a copy.
            val named = standbyId.takeIf { it.isNotBlank() }
            val chosen = if (named != null) {
                backupServers().firstOrNull { it.id == named }
            } else {
                // backupServers lists online ones first, so an online Backup Server is picked when
                // one lacks this app's copy.
                backupServers().firstOrNull { StandbyKey.of(it.id, vaultApp) !in s.vaultCopies }
            }
            // "Already kept" refers to this app's copy on that Backup Server.
            if (chosen != null && StandbyKey.of(chosen.id, vaultApp) in s.vaultCopies) {
                return refuse("A copy is already kept for ${s.name} on ${chosen.name}.")
            }
            // Null here means the named id is not a reachable Backup Server, or every one already
            // holds this app's copy.
            chosen ?: return refuse(
                if (named != null) "That LibreBackup isn't in the app."
                else "A copy is already kept for ${s.name} on every LibreBackup.",
            )
        }

        val r = VaultCopyRun(s.id, s.name, backup.name, turningOn, opsFor(s, backup, vaultApp))
        run = r
        // Skipped when the waiting step already went to this screen, so it is not pushed twice.
        if (!opened) c.go(Screen.VaultCopy(s.id))
        val out = c.deliberately(s, backup) { r.go() }
        // The server's list changes only when the run finished. A failed or stopped run leaves
        // vaultCopies as they were.
        if (r.done) {
            setState(s.id, StandbyKey.of(backup.id, vaultApp), turningOn)
            // Read the Backup Server again now so the lists show the change.
            c.backupServers.refresh(backup)
        }
        return out
        } finally {
            starting = false
        }
    }

    /**
     * Sets up every missing standby, for each vault app a server runs, on each Backup Server.
     * Stops at the first one that cannot be made.
     * @return Why it stopped, or `null` when nothing is left to keep or the server is gone.
     */
    suspend fun keepAll(s0: Server): String? {
        for (app in vaultApps(s0)) {
            for (backup in backupServers()) {
                // Read afresh each time, since setState replaces the entry after each made copy.
                val s = c.servers.firstOrNull { it.id == s0.id } ?: return null
                if (StandbyKey.of(backup.id, app) in s.vaultCopies) continue
                // An offline Backup Server ends the whole pass rather than being skipped.
                if (c.reach[backup.id] != Reach.ONLINE) return "${backup.name} didn't answer."
                if (hostKey(s) == null) return "The app doesn't know ${s.name}'s host key yet."
                // Not alongside another copy run.
                if (busy) return "Another copy is being set up."
                starting = true
                try {
                    val r = VaultCopyRun(s.id, s.name, backup.name, true, opsFor(s, backup, app))
                    val out = c.deliberately(s, backup) { r.go() }
                    if (r.done) {
                        setState(s.id, StandbyKey.of(backup.id, app), true)
                        c.backupServers.refresh(backup)
                        // Goes on to the next Backup Server; only a failed run stops the pass.
                        continue
                    }
                    return out.message.ifBlank { "The standby on ${backup.name} wasn't made." }
                } finally {
                    starting = false
                }
            }
        }
        return null
    }

    /** Whether a server still lacks a standby: there is a Backup Server, its host key is known,
     *  and one of its vault apps has no copy on some Backup Server. */
    fun lacks(s: Server): Boolean =
        backupServers().isNotEmpty() && hostKey(s) != null &&
            vaultApps(s).any { app -> backupServers().any { StandbyKey.of(it.id, app) !in s.vaultCopies } }

    // ----- repointing -----

    /** When a refusal was last logged, by copy and reason. */
    private val skipLoggedAt = HashMap<String, Long>()

    /**
     * Points each copy on [backup] at its server's current address on the link, when the address
     * it fetches from is another one; at most once every [REPOINT_EVERY_MS] per copy. Copies that
     * cannot be repointed are logged, each reason once an hour.
     */
    suspend fun repoint(backup: Server, now: Long = c.p.now()) {
        // Nothing was read from this Backup Server yet, so there is nothing to compare.
        val rowsHere = rows[backup.id] ?: return
        val servers = c.servers.toList()
        val reading = Standbys.read(rowsHere, servers)
        // Active copies that match no server are logged, not repointed.
        for (r in rowsHere) {
            // Only active rows are logged; inactive ones with no server are passed over quietly.
            if (r.active && Standbys.serverOf(r, servers) == null) {
                skip("${r.id} on ${backup.name}", "no server",
                    "no server in the app matches its source '${r.source}'", now)
            }
        }
        for ((k, r) in reading.chosen) {
            val copy = "${r.id} on ${backup.name}"
            val want = r.fetchFrom
            if (want == null) {
                skip(copy, "no fetchFrom", "the Backup Server does not say where it fetches from (an older LibreBackup)", now)
                continue
            }
            // A chosen copy whose server has left the app is skipped without a log line.
            val s = servers.firstOrNull { it.id == k.first } ?: continue
            if (s.paired?.isMember == true) { skip(copy, "member", "${s.name} is only a member server here", now); continue }
            val slot = StandbyKey.of(backup.id, r.app)
            if (slot !in s.vaultCopies) { skip(copy, "not kept", "${s.name} does not list $slot as a standby", now); continue }
            if (r.app !in Standbys.APPS) { skip(copy, "app", "'${r.app}' is not a vault app", now); continue }
            if (hostKey(s) == null) { skip(copy, "host key", "the app does not know ${s.name}'s host key yet", now); continue }
            // At most once every ten minutes per copy.
            val throttle = "${backup.id}|${s.id}|${r.app}"
            // A copy never repointed counts as last repointed one full interval ago, so its first
            // pass goes ahead. Otherwise, last at 1_000_000 and now 1_500_000 gives 500_000, under
            // 600_000, so it waits.
            if (now - (repointedAt[throttle] ?: -REPOINT_EVERY_MS) < REPOINT_EVERY_MS) continue
            // Another run going ends the whole pass, not just this copy; the rest wait for the
            // next call.
            if (busy) { skip(copy, "busy", "another copy run is going", now); return }

            // Stamped before trying, so a failed attempt also waits ten minutes, as the log lines
            // say.
            repointedAt[throttle] = now
            // Keeps other copy runs out meanwhile.
            starting = true
            try {
                // The handed-in machines, else the real ones for this copy's id.
                val ops = opsForCopy?.invoke(s, backup, r)
                    ?: if (opsFor === realOps) RealVaultCopyOps(c, s, backup, r.app, copyIdOf(r))
                    else opsFor(s, backup, r.app)
                val target = ops.fetchTarget()
                if (target == null) {
                    c.p.log("vault copy: $copy: ${s.name}'s address on its link to the Backup Server could not be read; tried again in 10 minutes")
                    continue
                }
                // Already fetching from the current address: nothing to do, but the throttle stamp
                // stays.
                if (target == want) continue
                // Prepare hands over the key and origin that allow needs.
                val p = ops.prepare()
                // A failed call, JSON that does not decode, or a blank key or origin all count as
                // no preparation.
                val prep = p.takeIf { it.ok }?.json()
                    ?.let { runCatching { EngineWire.json.decodeFromString(VcPrepared.serializer(), it) }.getOrNull() }
                if (prep == null || prep.publicKey.isBlank() || prep.from.isBlank()) {
                    c.p.log("vault copy: $copy: could not point it at $target (prepare: ${why(p)}); tried again in 10 minutes")
                    continue
                }
                val a = ops.allow(prep.publicKey, prep.from)
                if (!a.ok) {
                    c.p.log("vault copy: $copy: could not point it at $target (allow: ${why(a)}); tried again in 10 minutes")
                    continue
                }
                c.p.log("vault copy: $copy now fetches from $target (was $want)")
                // Start a fetch now rather than waiting for the next one.
                val f = ops.fetchNow()
                if (!f.ok) c.p.log("vault copy: $copy: a fetch was not started now (${why(f)}); it comes with the next one")
                // Read the Backup Server again now.
                c.backupServers.refresh(backup)
            } finally {
                starting = false
            }
        }
    }

    /** A failed machine call as a reason for the log. */
    private fun why(o: VcOut) = when {
        o.refused -> "login refused"
        o.unreachable -> "no answer"
        // Checked after refused and unreachable, so an ok result here means its answer could not
        // be used.
        o.ok -> "an answer that was not understood"
        else -> "exit ${o.exit}"
    }

    /** When each copy was last repointed, by Backup Server, server and app. */
    private val repointedAt = HashMap<String, Long>()

    companion object {
        /** How often one copy is repointed at most. */
        const val REPOINT_EVERY_MS = 600_000L

        /** How often one refusal is logged at most. */
        const val SKIP_LOG_EVERY_MS = 3_600_000L

        /** A single SSH public key line. */
        private val KEY = Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp[0-9]+) [A-Za-z0-9+/=]+( [A-Za-z0-9@._-]+)?")

        /** An IPv4 address in `ip addr` output. */
        private val LINK_ADDRESS = Regex("""\binet ((?:\d{1,3}\.){3}\d{1,3})/\d+""")

        /** Lists the IPv4 addresses of the Backup Server link interfaces. */
        const val LINK_CMD = "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}\$/'"

        /** A copy's id without its `~` suffix. */
        fun copyIdOf(row: VcCopyRow): String = row.id.substringBefore('~')

        /** Whether [k] is a single SSH public key line. */
        fun safeKey(k: String): Boolean = KEY.matches(k.trim())

        /** The one address in [ipOutput], or `null` when there is none or more than one. */
        fun linkAddress(ipOutput: String): String? =
            LINK_ADDRESS.findAll(ipOutput).map { it.groupValues[1] }.distinct().toList().singleOrNull()

        /** A server's ed25519 host key, else its first one. */
        fun hostKey(s: Server): String? =
            s.hostKeys.firstOrNull { it.startsWith("ssh-ed25519") } ?: s.hostKeys.firstOrNull()
    }

    /** Logs why a copy was not repointed, once an hour per copy and reason. */
    private fun skip(copy: String, reason: String, line: String, now: Long) {
        val k = "$copy|$reason"
        // Same default as the repoint throttle: a reason not logged before is logged at once, then
        // at most once an hour per copy and reason.
        if (now - (skipLoggedAt[k] ?: -SKIP_LOG_EVERY_MS) < SKIP_LOG_EVERY_MS) return
        skipLoggedAt[k] = now
        c.p.log("vault copy: $copy: not repointed ($reason): $line")
    }

    // ----- state -----

    /** Adds or removes a standby key on a server's entry, and saves. */
    private fun setState(serverId: String, copy: String, on: Boolean) {
        val i = c.servers.indexOfFirst { it.id == serverId }
        if (i < 0) return
        val cur = c.servers[i]
        // distinct keeps a key from being listed twice; removing a key that is not there changes
        // nothing.
        c.servers[i] = cur.copy(vaultCopies = if (on) (cur.vaultCopies + copy).distinct() else cur.vaultCopies - copy)
        c.save()
    }

    /**
     * Stores what was read from [backup], brings the servers' standby lists in line with it, and
     * watches for standbys that fall behind. A read of `null` changes nothing.
     */
    fun reconcile(backup: Server, rowsRead: List<VcCopyRow>?, now: Long = c.p.now()) {
        // A failed read keeps the last rows and every list as they are.
        if (rowsRead == null) return
        rows[backup.id] = rowsRead
        val reading = Standbys.read(rowsRead, c.servers.toList())
        extrasOf[backup.id] = reading.extras
        val next = Standbys.reconcile(c.servers.toList(), backupOrder(), mapOf(backup.id to reading))
        var changed = false
        // Relies on the reconciled list lining up with c.servers index by index. It saves only
        // when some entry differs.
        next.forEachIndexed { i, n -> if (n != c.servers[i]) { c.servers[i] = n; changed = true } }
        if (changed) c.save()
        watchAmber(backup, reading, now)
    }

    /** Tells the user once when a standby has been behind for 2 hours. */
    private fun watchAmber(backup: Server, reading: Standbys.Reading, now: Long) {
        val live = HashSet<String>()
        for ((k, r) in reading.chosen) {
            val key = "${backup.id}|${k.first}|${k.second}"
            live.add(key)
            val since = Standbys.amberSince(r, now)
            // Once no longer behind, both marks are dropped, so falling behind again starts a new
            // two-hour wait and a new notice.
            if (since == null) { amberAt.remove(key); told.remove(key); continue }
            // The first time seen behind is kept; later readings do not move it, so the two hours
            // run from the start of the spell.
            val began = amberAt.getOrPut(key) { since }
            // Two hours.
            if (now - began >= 7_200_000L && told.add(key)) {
                val name = c.servers.firstOrNull { it.id == k.first }?.name ?: "A server"
                c.notices.tell(
                    "A standby is behind",
                    "The ${Standbys.appLabel(k.second)} standby of $name on ${backup.name} has not been up to date for over 2 hours. Open ${backup.name} to see why.",
                    false,
                    null,
                )
            }
        }
        // Forget this Backup Server's keys that are no longer read.
        amberAt.keys.retainAll { !it.startsWith("${backup.id}|") || it in live }
        told.retainAll { !it.startsWith("${backup.id}|") || it in live }
    }

    // ----- leftovers -----

    /** The standbys on [backup] that match no copy the app keeps, with their servers. */
    fun leftovers(backup: Server): List<Pair<Server, VcCopyRow>> =
        (extrasOf[backup.id] ?: emptyList()).mapNotNull { (sid, r) ->
            c.servers.firstOrNull { it.id == sid }?.let { it to r }
        }

    /**
     * Removes the leftover standbys from [backup], then, for a copy named for its server, that
     * server's key.
     * @return What was not removed, one sentence each; empty on full success.
     */
    suspend fun removeLeftovers(backup: Server): List<String> {
        val problems = ArrayList<String>()
        for ((s, r) in leftovers(backup)) {
            // LibreVault's entry needs no app argument.
            val appArg = if (r.app == "librevault") "" else " --app ${shq(r.app)}"
            val gone = c.deliberately(s, backup) {
                RemoveLeftoversGone(this@VaultCopyHub, backup, r, appArg)()
            }
            // When the entry stays, its key is left too, so nothing points at a removed copy.
            if (gone.exit != 0) {
                problems.add("${r.name} on ${backup.name} was not removed.")
                continue
            }
            // Only a copy named for the server has a key there to take away.
            if (r.id != s.id && r.id.substringBefore('~') != s.id) continue
            val keyId = if (r.app == "librevault") "default"
                else StandbyKey.mainId("default", r.app)
            val taken = c.deliberately(s, backup) { RevokeLeftover(this@VaultCopyHub, s, keyId)() }
            if (taken.exit != 0) {
                problems.add("The key on ${s.name} was not taken away.")
            }
        }
        // Read again even when some removals failed, so the list shows what is left.
        c.backupServers.refresh(backup)
        return problems
    }

    /** Quotes a value for a shell, keeping only letters, digits and `-._`. */
    internal fun shq(s: String) = "'" + s.filter { it.isLetterOrDigit() || it in "-._" } + "'"

    /** Forgets the run when the screen leaves, unless it is still going. */
    fun leave() {
        // A run still going stays, so coming back to the screen shows it.
        if (run?.running != true) run = null
    }
}
