package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Putting new disk space on a server to use: asked for from the
 * server screen, or started by itself after the disk was resized.
 */
class DiskGrowHub(private val c: Controller) {
    /** The last disk-space reading per server. */
    val statuses = mutableStateMapOf<String, DiskGrowStatus>()
    val phases = mutableStateMapOf<String, GrowPhase>()
    val runs = mutableStateMapOf<String, GrowRun>()
    /** Why a grow couldn't start, per server. */
    val notes = mutableStateMapOf<String, String>()

    private val readAt = HashMap<String, Long>()

    /** Servers being watched after a resize. */
    private val following = Collections.synchronizedSet(HashSet<String>())

    /** The unused bytes each server was last grown by itself for,
     *  so the same new space isn't tried twice. */
    private val triedAlone = HashMap<String, Long>()

    /** How long to wait between looks after a resize, and how many
     *  looks to take. */
    var afterPollMs: Long = 30_000L
    var afterTries: Int = 90

    internal fun following(id: String) = id in following

    /** Runs ZalvoTix, isn't a paired member, and can be reached over SSH. */
    fun canUse(s: Server) =
        s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    fun growing(id: String) = runs[id]?.finished == false

    /** Is the password already saved for this server. */
    fun saved(s: Server) = c.savedUnlock(s)

    private fun savedPassword(s: Server): String? = c.quietly { c.secrets.get(SecretKind.DISK_PASSWORD, s.id) }

    /** Open the screen and look at the server. */
    fun open(s: Server) {
        c.screen = Screen.DiskGrow(s.id)
        // A finished run and its note are cleared on opening, but a running one is kept.
        if (!growing(s.id)) { runs.remove(s.id); notes.remove(s.id) }
        refresh(s)
    }

    fun refresh(s: Server) {
        // A server that already has a reading and a phase keeps showing them while it is read
        // again.
        if (phases[s.id] == null || statuses[s.id] == null) phases[s.id] = GrowPhase.CHECKING
        c.scope.launch { read(s) }
    }

    /** A reading older than ten minutes is read again. While a grow
     *  is running there's nothing to refresh. */
    fun stale(s: Server): Boolean {
        if (!canUse(s) || growing(s.id)) return false
        // A server never read counts from 0, so it is always stale.
        val at = readAt[s.id] ?: 0L
        return c.p.now() - at > 10 * 60 * 1000L
    }

    /** Logs in as root where that's known to work, otherwise as the
     *  server's usual user. */
    private fun login(s: Server) =
        if (s.sshUser == "root" || c.caps.rootOk[s.id] != true) s
        else c.caps.rootTarget(s)

    private class Out(val out: String, val dropped: Boolean)

    /** Runs the disk tool on the server with these arguments. Dropped
     *  means the connection failed or timed out. */
    private suspend fun ask(s: Server, args: List<String>, timeoutSec: Int): Out {
        val t = login(s)
        val r = withContext(c.p.io) {
            c.ssh.run(
                SshCall(
                    SshTo.OfServer(t),
                    who = c.bank.who(t),
                    command = "sh -s",
                    stdin = MoveCli.script(args, timeoutSec),
                    timeoutMs = (timeoutSec + 15) * 1000,
                )
            )
        }
        // Exit code 255 is what ssh returns when the connection itself fails, so only that or a
        // timeout counts as dropped. A non-zero exit from the script does not.
        return Out(r.out, r.exit == 255 || r.timedOut)
    }

    /** Read the server's disk-space status and show it. */
    suspend fun read(s: Server): DiskGrowStatus? {
        if (!canUse(s)) return null
        val r = ask(s, DiskGrowCli.statusArgs(), 90)
        // The time is set even when the answer was unreadable or dropped, so stale waits ten
        // minutes before trying again.
        readAt[s.id] = c.p.now()
        val st = DiskGrowCli.status(r.out)
        // An answer that can't be read is logged, unless the connection dropped.
        if (st == null && !r.dropped) c.p.log(
            "Disk space on ${s.name}: the server gave no answer the app can read (${
                r.out.trim().take(160).ifEmpty { "nothing" }
            })"
        )
        if (st != null) { statuses[s.id] = st; phases[s.id] = GrowPhase.READY }
        else if (statuses[s.id] == null)
            phases[s.id] = if (r.dropped) GrowPhase.FAILED else GrowPhase.OLD
        return st
    }

    /** The row the Things screen shows, or null when there is
     *  nothing to show. */
    fun needsRow(s: Server): Pair<String, String>? {
        val st = statuses[s.id] ?: return null
        if (!st.item) return null
        val line =
            // With no reason given, say how much space is waiting.
            if (st.waiting && st.itemWhy.isBlank()) "${DiskGrowCli.size(st.unusedBytes)} of new disk space is waiting"
            else st.itemWhy.ifBlank { "New disk space is waiting" }
        return "Use the new disk space" to line
    }

    /** What the screen shows after the disk was last grown. */
    fun doneNote(s: Server): String? {
        val run = statuses[s.id]?.last ?: return null
        if (!run.grown) return null
        return "Disk grown: ${run.words}"
    }

    /** The day the disk was last grown. */
    fun doneDay(s: Server): String? {
        val run = statuses[s.id]?.last ?: return null
        if (!run.grown || run.at <= 0) return null
        return DiskGrowCli.day(run.at)
    }

    /** Why nothing can be done, or null when it can. */
    fun blocked(s: Server, typed: String): String? {
        val st = statuses[s.id] ?: return "Checking…"
        if (growing(s.id)) return "Working…"
        if (!st.waiting) return st.why.ifBlank { "There is no new disk space to use." }
        if (!st.backupRecent)
            return st.blocker.ifBlank { "Back up first, then use the new space." }
        if (st.needsPassword && typed.isEmpty() && !saved(s))
            return "Type the disk password."
        return null
    }

    fun start(s: Server, typed: String = "") {
        val st = statuses[s.id] ?: return
        if (growing(s.id) || !st.waiting) return
        // A typed password wins over the saved one. If both are empty, the password is null.
        val password = if (st.needsPassword) typed.ifEmpty { savedPassword(s).orEmpty() }
            .ifEmpty { null } else null
        if (st.needsPassword && password == null) {
            notes[s.id] = "The encrypted disk needs its password to be made bigger."
            return
        }
        notes.remove(s.id)
        runs[s.id] = GrowRun(st.steps.map { (id, label) -> GrowStep(id, label, GrowStepState.WAIT) })
        c.scope.launch { execute(s, password) }
    }

    /** Grow the disk, following the steps as the server reports them,
     *  then read back what happened. The password is only handed to
     *  the server as a secret. */
    private suspend fun execute(s: Server, password: String?) {
        val buf = StringBuilder()
        val script = MoveCli.script(DiskGrowCli.growArgs(password != null), 3600, password)
        val t = login(s)
        val r = withContext(c.p.io) {
            c.ssh.runSecret(
                SshCall(SshTo.OfServer(t), who = c.bank.who(t),
                    command = "sh -s", stdin = null, timeoutMs = 3600_000 + 60_000),
                script.toCharArray(),
            ) { chunk ->
                buf.append(chunk)
                follow(s, chunk)
            }
        }

        // When the final output is blank, the text collected from the streamed chunks is used
        // instead.
        val text = r.out.ifBlank { buf.toString() }
        // The whole text is run through follow again, so any step marks split across chunk edges
        // are still applied before the run is closed.
        follow(s, text)
        var failed: String? = null
        var result = DiskGrowCli.result(text)
        if (result != null) {
            if (!result.ok) failed = DiskGrowCli.plainWhy(result)
        } else {
            // No result came back: look at the server's record of its
            // last grow, and only count one from about the last hour.
            val now = read(s)
            result = now?.last
                ?.takeIf { it.grown && it.at * 1000 >= c.p.now() - 3_700_000L }
                ?.let { DiskGrowResult("grown", "", it.mount, it.beforeBytes, it.afterBytes, "") }
            if (result == null) failed = if (now == null)
                "${s.name} didn't answer, so it isn't known how far this got. " +
                    "Nothing is lost: each step only adds space. Try again in a minute."
            else "It stopped before it was finished. " +
                "Nothing is lost: each step only adds space. Try again."
        }
        // On success every step is marked DONE. On failure only the step still WORKING becomes
        // FAILED, and the others keep their state.
        runs[s.id] = GrowRun(
            (runs[s.id]?.steps ?: emptyList()).map { st ->
                if (failed == null) GrowStep(st.id, st.label, GrowStepState.DONE)
                else GrowStep(st.id, st.label,
                    if (st.state == GrowStepState.WORKING) GrowStepState.FAILED else st.state)
            },
            true,
            result,
            failed,
        )
        // The status is read again so the screen shows the sizes after the grow.
        read(s)

        val grown = result?.takeIf { it.state == "grown" }?.words
        if (failed == null && grown != null) {
            c.say("Disk grown on ${s.name} · $grown")
            c.jobNote(s, "diskgrow", "Disk grown on ${s.name}", grown, false)
            // A failing notice is ignored, because the run has already been recorded.
            runCatching { c.notices.tell("Disk grown on ${s.name}", grown, false, "server:${s.id}", false) }
        } else if (failed != null) {
            c.say("Using the new disk space on ${s.name} stopped: $failed", true)
            c.jobNote(s, "diskgrow", "The new disk space on ${s.name} isn't in use yet", failed, false)
        }
    }

    /** Move the step marks on from what the server has said. */
    private fun follow(s: Server, chunk: String) {
        val run = runs[s.id] ?: return
        // Once the run is finished, late chunks can't overwrite the final run written in execute.
        if (run.finished) return
        var steps = run.steps
        for (e in DiskGrowCli.events(chunk)) {
            val to = when (e.status) {
                "ok" -> GrowStepState.DONE
                "fail" -> GrowStepState.FAILED
                "start" -> GrowStepState.WORKING
                else -> null
            } ?: continue
            // An event for a step id that isn't listed changes nothing.
            steps = steps.map { if (it.id == e.step) GrowStep(it.id, it.label, to) else it }
        }
        runs[s.id] = GrowRun(steps)
    }

    fun running(s: Server): Controller.RunningTask? {
        val run = runs[s.id]
        return if (run == null || run.finished) null
        else Controller.RunningTask("diskgrow:${s.id}", s.id,
            "Using the new disk space on ${s.name}", run.current)
    }

    /** Write the step mode on the server, then read the status back. */
    fun setMode(s: Server, m: StepMode) {
        c.scope.launch { ask(s, DiskGrowCli.modeArgs(m), 60); read(s) }
    }

    /** Start a grow without asking, where the server is set to AUTO,
     *  a recent back-up exists, and this much new space hasn't been
     *  tried by itself before. */
    fun useByItself(s: Server): Boolean {
        val st = statuses[s.id] ?: return false
        // No grow starts by itself while afterResize is watching this server, because that watcher
        // decides on its own.
        if (!canUse(s) || growing(s.id) || s.id in following) return false
        if (!st.waiting || st.stepMode != StepMode.AUTO || !st.backupRecent) return false
        // The same unused amount is never tried by itself twice. A different amount after another
        // resize allows a new try.
        if (triedAlone[s.id] == st.unusedBytes) return false
        if (st.needsPassword && savedPassword(s).isNullOrEmpty()) return false
        // This is recorded before start, so a start that returns early isn't retried for this
        // amount either.
        triedAlone[s.id] = st.unusedBytes
        start(s)
        return true
    }

    /** After a resize, keep reading the server until the new space
     *  shows up, then start the grow if the server is set to AUTO and
     *  has a recent back-up. Gives up after six answers without new
     *  space. */
    fun afterResize(s: Server) {
        // add returns false when the server is already followed, so there is only ever one watcher
        // per server.
        if (!canUse(s) || !following.add(s.id)) return
        c.scope.launch {
            try {
                var quiet = 0
                for (i in 0 until afterTries) {
                    val st = read(s)
                    if (st != null) {
                        if (st.waiting) break
                        // Only readable answers count as quiet. Dropped or unreadable reads don't.
                        // With the defaults, the watch lasts at most 90 × 30 s = 45 minutes.
                        if (++quiet >= 6) return@launch
                    }
                    delay(afterPollMs)
                }
                // The stored reading is used, so a good reading taken before the tries ran out
                // still counts.
                val st = statuses[s.id] ?: return@launch
                if (!st.waiting || st.stepMode != StepMode.AUTO || !st.backupRecent) return@launch
                if (st.needsPassword && !saved(s)) {
                    // Only ask for the password when it's known to be missing.
                    if (!c.diskPasswordAbsent(s)) return@launch
                    c.jobNote(s, "diskgrow", "The new disk space on ${s.name} is ready",
                        "Open Things to check and type the disk password to use it.", false)
                    return@launch
                }
                start(s)
            } finally {
                // The server is removed even on early return or cancellation, so a later resize
                // can be followed and useByItself works again.
                following.remove(s.id)
            }
        }
    }

    /** Put a reading in place without running anything. */
    internal fun show(id: String, st: DiskGrowStatus) {
        statuses[id] = st
        phases[id] = GrowPhase.READY
    }
}
