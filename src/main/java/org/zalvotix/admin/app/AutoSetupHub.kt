package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode

/**
 * Quiet automatic server setup: an eligible, reachable server missing any step gets that step
 * started, one server at a time; failed steps are retried by themselves with growing waits.
 */
class AutoSetupHub(internal val c: Controller) {
    /** The step actions the engine drives. */
    internal var actions = AutoActions(c)

    /** Servers already given their first quiet-setup chance this session (see [firstChanceDone]). */
    private val tried = mutableStateMapOf<String, Boolean>()
    /** "serverId:backupId" pairs the backup-join adoption already tried this session. */
    private val joinTried = HashSet<String>()
    /** Servers with a run in progress. */
    private val running: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /** "serverId:STEP" -> plain error, set when a step's request says why it did not happen. */
    val problems = mutableStateMapOf<String, String>()
    /** Every step started this session, as (server id, step). */
    val history = ArrayList<Pair<String, AutoStep>>()

    internal var settleStepMs = 1_000L   // how often a settling server is checked again
    internal var settleMaxMs = 240_000L  // stop waiting after this long

    private val retries = HashMap<String, Retry>()
    internal var retryBaseMs = 30_000L   // wait doubles with each try: 30 s, 60 s, 120 s…
    internal var retryMax = 5
    private val standbyTried = HashSet<String>()   // per apps+copies situation, not per attempt

    fun eligible(s: Server): Boolean =
        !c.demo && c.serverMove.movedTo(s) == null &&
                ((s.paired != null && !s.paired.isMember) ||
                        (s.paired == null && c.backupServers.isBackupServer(s) && c.hasSsh(s))) &&
                c.p.device.canRunSsh && c.secretsAvailable

    /** Setup in progress or being settled. */
    fun busy(s: Server): Boolean = running[s.id] == true || settling(s)

    /**
     * Wait until none of [servers] is busy (see [busy]), or the settle limit passes. True
     * when settled, false when the limit passed first. [waiting] reports the wait starting
     * and ending.
     */
    suspend fun settle(servers: List<Server>, waiting: (Boolean) -> Unit = {}): Boolean {
        // Servers are looked up fresh by id. One that is no longer listed counts as not busy.
        if (!servers.any { s -> c.servers.firstOrNull { it.id == s.id }?.let(::busy) == true })
            return true
        waiting(true)
        try {
            var waited = 0L
            while (servers.any { s -> c.servers.firstOrNull { it.id == s.id }?.let(::busy) == true }
                && waited < settleMaxMs) {
                delay(settleStepMs)
                // Only the delay time is counted. With a 1 s step and a 240 s limit there are at
                // most 240 checks.
                waited += settleStepMs
            }
            return servers.none { s -> c.servers.firstOrNull { it.id == s.id }?.let(::busy) == true }
        } finally {
            waiting(false)
        }
    }

    /**
     * Eligible and either running, in its finishing phase, or still waiting for its first chance
     * while not known to be unreachable or waiting for unlock.
     */
    fun settling(s: Server): Boolean =
        eligible(s) && (running[s.id] == true || c.pair.finishing[s.id] == "Finishing setup" ||
                (s.id !in tried && c.reach[s.id].let { it != Reach.UNREACHABLE && it != Reach.WAITING_UNLOCK }))

    /** Marks [id] as having had its first quiet-setup chance this session. */
    internal fun firstChanceDone(id: String) { tried[id] = true }

    /** Whether the pairing gives this device the owner role on the server. */
    private fun isOwner(s: Server): Boolean =
        c.pair.roleOf(s, s.paired?.person.orEmpty(), s.paired?.role.orEmpty()) == "owner"

    /** The server can ask for its disk key at all: a known unlock address, or reported unlock ports. */
    private fun unlockAddress(s: Server): Boolean = when {
        // With a known unlock address that is enough. Otherwise a server marked for disk unlock
        // also needs a non-empty list of unlock ports.
        s.paired?.diskUnlock == true || s.unlock != null ->
            s.unlock != null || s.paired?.unlockPorts?.isNotEmpty() == true
        else -> false
    }

    /** Does this server miss the step right now? */
    fun needs(s: Server, step: AutoStep): Boolean {
        // A server that is neither paired nor a backup server never needs any step.
        if (s.paired == null && !c.backupServers.isBackupServer(s)) return false
        return when (step) {
            AutoStep.LOGIN -> c.sshMode[s.id] != SshMode.OK || c.enroll.serverKey(s) == null
            AutoStep.LIBREVAULT -> s.runsZalvoTix != false && !c.backupServers.isBackupServer(s) &&
                    s.apps?.contains("librevault") == false
            // a spare copy needs a backup source for this server and a missing vault copy
            AutoStep.STANDBY -> s.runsZalvoTix != false && !c.backupServers.isBackupServer(s) &&
                    c.backupServers.sourceFor(s) != null && c.vaultCopy.lacks(s)
            AutoStep.ROOT -> s.paired != null && "root" !in s.paired.logins &&
                    (s.paired.rootAvailable || isOwner(s))
            // Unpaired backup servers go by the backup server's own unlock-key status.
            AutoStep.UNLOCK -> if (s.paired == null)
                    c.backupServers.unlockKey(s) == BackupServerHub.UnlockKey.MISSING
                else unlockAddress(s) && !c.unlockKeyHeld(s)
            AutoStep.JOIN_BACKUP -> actions.backupToJoin(s) != null
        }
    }

    /** Missing steps in order; empty when the server is not eligible or its facts are not confirmed. */
    fun plan(s: Server, only: Set<AutoStep>? = null): List<AutoStep> {
        if (!eligible(s) || !c.factsConfirmed(s)) return emptyList()
        // The enum order sets the step order, so sign-in is planned before the steps that follow
        // it.
        return AutoStep.values().filter { (only == null || it in only) && needs(s, it) }
    }

    /**
     * Run [s0] through its missing steps: never paused for questions, a failed step is recorded and
     * the rest go on. [only] restricts the run to a subset of steps.
     * At most ONE in-flight run per server: a second launch while one runs returns false, as does a
     * run with nothing to do.
     */
    suspend fun run(s0: Server, only: Set<AutoStep>? = null): Boolean {
        if (!eligible(s0)) return false
        val guard = listOfNotNull(s0, actions.backupToJoin(s0))
        return c.deliberately(*guard.toTypedArray()) { runSteps(s0, only) }
    }

    private suspend fun runSteps(s0: Server, only: Set<AutoStep>?): Boolean {
        // The first chance counts as used even when the plan turns out to be empty.
        tried[s0.id] = true
        // put returns the previous value, so a non-null result means another run is in flight. It
        // sits before the try so that this early exit leaves the other run's entry and finishing
        // marker alone. It comes before fetching the app set, so ticks see this run meanwhile.
        if (running.put(s0.id, true) != null) return false   // already in flight
        try {
            // the vault step needs the app set; backup servers are not asked for it
            if (s0.apps == null && (only == null || AutoStep.LIBREVAULT in only) &&
                !c.backupServers.isBackupServer(s0)) actions.learnApps(s0)
            // plan the work against the freshest copy of the server
            val fresh = c.servers.firstOrNull { it.id == s0.id } ?: s0
            if (plan(fresh, only).isEmpty()) { running.remove(s0.id); return false }
        } catch (e: Throwable) { running.remove(s0.id); throw e }
        // only a run that sets the finishing marker clears it again
        val startedHere = c.pair.finishing[s0.id] == null
        try {
        // show the finishing phase while the steps run; the map is updated on the UI dispatcher
        if (startedHere) withContext(c.p.uiDispatcher) { c.pair.finishing[s0.id] = "Finishing setup" }
        for (step in AutoStep.values()) {
            if (only != null && step !in only) continue
            // If the server leaves the list during a run, the remaining steps are dropped.
            val s = c.servers.firstOrNull { it.id == s0.id } ?: break
            // the vault step waits for the app set, then uses the refreshed server
            var current = s
            if (step == AutoStep.LIBREVAULT && current.apps == null) {
                actions.learnApps(current)
                current = c.servers.firstOrNull { it.id == s0.id } ?: break
            }
            if (!needs(current, step)) continue
            history.add(current.id to step)
            val key = "${current.id}:${step.name}"
            // A thrown step becomes a problem line, so the remaining steps still run and
            // retryFailed can pick it up.
            val problem = try {
                when (step) {
                    AutoStep.LOGIN -> actions.login(current)
                    AutoStep.LIBREVAULT -> actions.libreVault(current)
                    AutoStep.STANDBY -> actions.standby(current)
                    AutoStep.ROOT -> actions.root(current)
                    AutoStep.UNLOCK -> actions.unlock(current)
                    AutoStep.JOIN_BACKUP -> actions.joinBackup(current)
                }
            } catch (e: Exception) {
                "Something went wrong (${e::class.simpleName})."
            }
            // problems is updated on the UI dispatcher
            withContext(c.p.uiDispatcher) {
                if (problem == null) problems.remove(key) else problems[key] = problem
            }
            c.p.log("auto setup ${current.name} ${step.name.lowercase()}: ${problem ?: "done"}")
            // when sign-in still reports the LibreVault line, try the spare key once
            if (step == AutoStep.LIBREVAULT && problem == null &&
                problems["${current.id}:LOGIN"] ==
                LibreVaultNeeded.line(SecretsStatus.AVAILABLE)
            ) {
                // A throw here keeps the same line under LOGIN, which leaves that problem open for
                // retry.
                val second = try { actions.spareKey(current) } catch (e: Exception) {
                    LibreVaultNeeded.line(SecretsStatus.AVAILABLE)
                }
                withContext(c.p.uiDispatcher) {
                    if (second == null) problems.remove("${current.id}:LOGIN")
                    else problems["${current.id}:LOGIN"] = second
                }
                c.p.log("auto setup ${current.name} spare key, second try: ${second ?: "done"}")
            }
        }
        } finally {
            // clear this run's finishing marker, then re-check the server
            withContext(c.p.uiDispatcher) { if (startedHere) c.pair.finishing.remove(s0.id) }
            running.remove(s0.id)
            // Runs after running is cleared, so the re-check does not see this run as busy.
            c.checkOne(s0)
        }
        return true
    }

    /** Reported online and, where the server has SSH, signed in. */
    internal fun healthy(s: Server): Boolean =
        c.reach[s.id] == Reach.ONLINE && (!c.hasSsh(s) || c.sshMode[s.id] == SshMode.OK)

    /**
     * Self-healing retry: a server that stays in a step's [problems] gets retry after retry with
     * growing waits (base, 2×base, 4×base, …; [retryMax] tries in total), then stops until the
     * problem goes away, which resets its retry budget.
     */
    private fun retryFailed() {
        val now = c.p.now().toLong()
        // retainAll on the key view drops map entries, so a problem that went away and comes back
        // starts again at zero tries.
        retries.keys.retainAll(problems.keys)   // gone problems reset their retry budget
        for (key in problems.keys.toList()) {
            val sid = key.substringBefore(':')
            val s = c.servers.firstOrNull { it.id == sid } ?: continue
            val step = AutoStep.values().firstOrNull { it.name == key.substringAfter(':') } ?: continue
            // A server showing its finishing phase has a run in progress, so its problems wait.
            if (!eligible(s) || c.pair.finishing.containsKey(s.id)) continue
            // a step no longer needed: clear its problem and retry budget
            if (!needs(s, step)) { c.scope.launch { withContext(c.p.uiDispatcher) { problems.remove(key) } }; retries.remove(key); continue }
            if (!healthy(s)) continue   // only retry against a healthy server
            // A new entry is first due one base wait from now, not right away.
            val r = retries.getOrPut(key) { Retry(nextAt = now + retryBaseMs) }
            if (r.tries < retryMax && now >= r.nextAt) {
                r.tries++
                // the wait doubles with each try
                r.nextAt = now + retryBaseMs * (1L shl r.tries)
                c.p.log("auto setup ${s.name} ${step.name.lowercase()}: trying again by itself (${r.tries} of $retryMax)")
                c.scope.launch { run(s, setOf(step)) }
                // Returning keeps it to one retry per tick. The launched run then marks the server
                // in running, which holds back later ticks.
                return   // one retry per tick
            }
        }
    }

    /**
     * Starts at most one piece of work per call, none while a run is in flight: a server's first
     * chance, else a backup join, else a standby copy, else a retry of a failed step.
     */
    fun tick() {
        // Any run in flight stops the whole tick, so work happens on one server at a time.
        if (c.demo || running.isNotEmpty() || !c.secretsAvailable) return
        val next = c.servers.firstOrNull {
            it.id !in tried && eligible(it) && c.reach[it.id] == Reach.ONLINE &&
                    it.id !in c.pair.finishing
        }
        if (next != null) {
            // Marked before planning, so a server with nothing to do is not planned again on every
            // tick.
            tried[next.id] = true
            if (plan(next).isEmpty()) return
            c.scope.launch { run(next) }
            return
        }
        // each backup server to join is tried once per server this session
        for (s in c.servers) {
            if (!eligible(s) || c.reach[s.id] != Reach.ONLINE || s.id in c.pair.finishing) continue
            val backup = actions.backupToJoin(s) ?: continue
            // add is false for a pair already tried, so each server and backup pair gets one join
            // attempt per session.
            if (joinTried.add("${s.id}:${backup.id}")) { c.scope.launch { run(s, setOf(AutoStep.JOIN_BACKUP)) }; return }
        }
        // a standby copy is tried again only when the backup servers or vault apps change
        for (s in c.servers) {
            if (!eligible(s) || c.reach[s.id] != Reach.ONLINE || s.id in c.pair.finishing) continue
            if (!needs(s, AutoStep.STANDBY)) continue
            // The key holds the backup server ids and the vault apps, so a change in either makes
            // a new key and allows one more attempt.
            if (standbyTried.add(
                    "${s.id}:${c.vaultCopy.backupServers().joinToString(",") { it.id }}:" +
                            c.vaultCopy.vaultApps(s).joinToString(","))) {
                c.scope.launch { run(s, setOf(AutoStep.STANDBY)) }; return
            }
        }
        retryFailed()
    }

    private class Retry(var tries: Int = 0, var nextAt: Long = 0L)
}
