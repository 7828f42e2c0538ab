/*
 * Checks servers one at a time. Each check probes whether the server can be reached and probes
 * again when it suddenly looks down. For an online server it polls status over ssh, tries to heal
 * a failed ssh login and schedules a full read of its app list. Results go into Compose snapshot
 * maps keyed by server id, so the UI sees reach, ssh mode, notes and given-up app lists as they
 * change. Plain hash maps and sets hold the bookkeeping: newest reads, poll gates, login pauses
 * and pending jobs that limit retries and full reads to one per server. A per-server sequence
 * number lets looks overlap while only the newest one writes the reach.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.getSshHost
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode

/**
 * Holds all per-server state in maps keyed by server id rather than on the Server objects, which
 * are looked up again in servers whenever a fresh copy matters.
 */
class Controller(
    private val platform: Platform,
) {
    /**
     * A SupervisorJob means one failing background retry or full read does not cancel the others
     * or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val servers: SnapshotStateList<Server> = mutableStateListOf()
    val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()
    /** When a server was first seen unreachable, by id. Set on the first unreachable read and
     *  removed once it reads as anything else. */
    private val unreachableSince = HashMap<String, Long>()
    /**
     * The pairing helper is handed this controller, so it shares the same state.
     */
    private val pairingSsh = PairHub(this)
    /** Told which reach each server was last seen with. */
    private val reachHub = ExtHub()
    /** Servers whose app list could not be read, by id. */
    val appsGaveUp: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /** SSH readiness per server. */
    val sshMode: SnapshotStateMap<String, SshMode> = mutableStateMapOf()
    /** A short note on a server's ssh state, shown alongside it. */
    val sshNote: SnapshotStateMap<String, String> = mutableStateMapOf()
    /** Per-server poll gates; a server's gate is dropped before a heal retry. */
    private val gates = HashMap<String, PollGate>()
    /** The newest read of each server, by id. */
    private val snaps = HashMap<String, Snap>()
    /** When this server's app list was last read in full, by id. */
    private val lastFull = HashMap<String, Long>()
    /** How long to wait before probing once more a server that was online or waiting to unlock
     *  and now reads unreachable; 0 turns the retry off. */
    private var retryDelayMs = 0L

    /** Per-server count of started looks; only the newest look may write its reach. */
    private val lookSeq: ConcurrentHashMap<String, Int> = ConcurrentHashMap<String, Int>()
    /** Servers whose full read is already scheduled (dedupes concurrent reads). */
    private val fullPending = HashSet<String>()
    /** Per-server end of the ssh login pause, by id. */
    private val sshPausedUntil = HashMap<String, Long>()
    /** Servers with a paused-retry already scheduled (dedupes). */
    private val sshRetryPending = HashSet<String>()

    /** Probes [s], records its reach, reads its status over ssh when it is online, then settles
     *  it and notes whether its app list is known. */
    private suspend fun lookAt(s: Server, quiet: Boolean, needFull: Boolean) {
        // merge adds 1 to the stored count, or stores 1 for the first look, and returns the new
        // count, which is never null here. Looks on one server therefore get 1, 2, 3 and so on.
        val mySeq = lookSeq.merge(s.id, 1) { a, b -> a + b }!!
        // Show "checking" for a server with no known reach yet; a known reach stays visible meanwhile.
        if (reach[s.id] == null) reach[s.id] = Reach.CHECKING

        val tPre = platform.now().toLong()
        var r = probeBounded(s)
        platform.log.invoke("check ${s.name} probe=${platform.now().toLong() - tPre}ms reach=$r")
        val preReach = snaps[s.id]?.reach
        // A server last seen online or waiting to unlock is probed once more after a short wait.
        if (retryDelayMs > 0 && r == Reach.UNREACHABLE &&
            (preReach == Reach.ONLINE || preReach == Reach.WAITING_UNLOCK)) {
            delay(retryDelayMs)
            r = probeBounded(s)
        }
        if (r == Reach.UNREACHABLE) {
            // The second look runs on the platform's io dispatcher and is told the reach of the
            // previous read, so it can judge the outage against it.
            r = withContext(platform.io) { lookAtSecondLook(s, preReach) }
        }
        platform.log.invoke("check ${s.name} reach=$r (after the second look)")

        // A look that a newer one has overtaken leaves the reach alone.
        val latest = lookSeq[s.id]
        // If look 3 is still waiting on its probe when look 4 starts, lookSeq reads 4 and look 3
        // skips these writes. Its ssh and settle steps below still run.
        if (latest != null && latest == mySeq) {
            reach[s.id] = r
            reachHub.noteReach(s.id, r)
            // getOrPut keeps the earliest time across repeated unreachable looks, so the outage
            // start is not reset.
            if (r == Reach.UNREACHABLE) { unreachableSince.getOrPut(s.id) { platform.now() } }
            else unreachableSince.remove(s.id)
        }

        // First read of this server without a full read asked for.
        val firstFull = lastFull[s.id] == null && !needFull
        // `noted` records that the status facts were already noted on this look.
        var noted = false
        if (r == Reach.ONLINE && s.paired != null) {
            pairingSsh.repairSshEntry(s)
        }
        if (r == Reach.ONLINE) {
            // Unpaired servers count as ready. Paired ones are checked against the current entry
            // in servers, since repairSshEntry may have replaced it, falling back to s.
            val sshReady = if (s.paired == null) true else run { val sRef = servers.firstOrNull { it.id == s.id } ?: s; hasSsh(sRef) }
            if (sshReady) {
                val tPoll = platform.now().toLong()
                val polled = pollStatus(s, !quiet, firstFull)
                // A paired server whose ssh failed gets a heal attempt, unless it is still before
                // its first connection.
                if (s.paired != null && (sshMode[s.id] == SshMode.ERROR || sshMode[s.id] == SshMode.AUTH_FAILED) &&
                    !firstRun.beforeConnection(s)) {
                    // healSsh is told whether the poll just made failed.
                    val h = pairingSsh.healSsh(s, !polled)
                    // While the server pauses logins from here, schedule one retry after the pause.
                    val pause = (sshPausedUntil[s.id] ?: 0L) - platform.now().toLong()
                    if (h.retry && pause > 0) {
                        sshMode[s.id] = SshMode.NOT_TRIED; sshNote[s.id] = "Checking"
                        platform.log.invoke("check ${s.name} ssh heal: the server is pausing logins from here, trying again in ${pause / 1000 + 1}s")
                        // add returns false while a retry is already pending, so at most one
                        // delayed retry is launched per server.
                        if (sshRetryPending.add(s.id)) scope.launch { sshRetryLater(pause, s) }
                    } else if (h.retry) {
                        gates.remove(s.id)
                        val sRef = servers.firstOrNull { it.id == s.id } ?: s
                        // This forced poll runs inline, so the timing logged below includes it.
                        pollStatus(sRef, force = true)
                    } else if (h.reason != null) sshNote[s.id] = h.reason!!
                }
                platform.log.invoke("check ${s.name} status=${platform.now().toLong() - tPoll}ms ssh=${sshMode[s.id]}" + (sshNote[s.id]?.let { n -> " ($n)" } ?: ""))
                // Keep the settings' list of servers reached on a private ssh address up to date.
                if (sshMode[s.id] == SshMode.OK) {
                    val cur = servers.firstOrNull { it.id == s.id }
                    if (cur != null) {
                        val priv = pairingSsh.isPrivateAddress(getSshHost(cur))
                        // Settings are written only when membership changes. A server newly
                        // reached on a private address is added, and one no longer on one is
                        // removed.
                        if (priv != (s.id in settings.sshPrivateLast)) {
                            val next = if (priv) settings.sshPrivateLast + s.id else settings.sshPrivateLast - s.id
                            updateSettings(settings.copy(sshPrivateLast = next))
                        }
                    }
                }
                noteFacts(s)
                noted = true
                val tR = platform.now().toLong()
                // coroutineScope waits for every child launched by the post-ssh reads, so reads=
                // covers them all.
                coroutineScope { lookAtPostSsh(s, quiet) }
                platform.log.invoke("check ${s.name} reads=${platform.now().toLong() - tR}ms")
                // fullPending.add lets only the first eligible look schedule the full read. It
                // runs on the controller scope, so this look does not wait for it.
                if (firstFull && sshMode[s.id] == SshMode.OK && fullPending.add(s.id)) {
                    scope.launch { // once per server: it reads the whole list
                        val sRef = servers.firstOrNull { it.id == s.id } ?: s
                        pollStatus(sRef, force = true)
                    }
                }
            }
        }
        // Settling happens on every look, whatever the reach and whether or not ssh was tried.
        settle(s, r)
        detectZalvoTix(s)

        // With no app list read yet, the apps count as given up unless a full read is on its way.
        val srvN = servers.firstOrNull { it.id == s.id }
        // Three cases: apps known clears the flag; no apps and no full read coming marks it; no
        // apps with a full read scheduled (first look, ssh OK) leaves the flag as it was.
        if (srvN?.apps != null) appsGaveUp.remove(s.id)
        else if (!firstFull || sshMode[s.id] != SshMode.OK) appsGaveUp[s.id] = true
        // Facts are noted exactly once per look, either after the ssh poll or here.
        if (!noted) noteFacts(s)
        // The tick gets the newest copy of the server, which settle and the reads may have
        // replaced.
        val srv2 = servers.firstOrNull { it.id == s.id } ?: s
        firstRun.tick(srv2)
        platform.log.invoke("check ${s.name} total=${platform.now().toLong() - tPre}ms apps=${if (appsGaveUp[s.id] == true) "unknown" else "known"}")
    }

}
