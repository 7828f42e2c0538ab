/*
 * Checks backups on one server and, when it has one, on its backup server, works out on disk what
 * a chosen keep period would remove, and then removes it over SSH. All state is held per server id
 * in Compose state maps, so the screen updates as coroutines launched on the controller scope
 * write results back. Control runs open, then check, then readChecks, then plan; after that,
 * blocked decides whether apply may start. apply tidies the server, then the backup server, then
 * rereads everything through readChecks and stores a finished TidyRun summary. setKeep replans and
 * setMatch saves a setting on the backup server, and each refuses while a conflicting operation is
 * underway.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class TidyHub(private val c: Controller) {

    val views = mutableStateMapOf<String, TidyView>()
    val keep = mutableStateMapOf<String, String>()
    val corePlans = mutableStateMapOf<String, TidyPlan>()
    val bsPlans = mutableStateMapOf<String, TidyPlan>()
    /**
     * True while a plan is being worked out for that server; only the newest plan's generation may
     * clear it.
     */
    val planning = mutableStateMapOf<String, Boolean>()
    /**
     * Counts the plans started per server, so that a slower, older plan cannot store its result
     * over a newer one.
     */
    private val planGen = mutableMapOf<String, Int>()
    /**
     * Stays present after a run finishes, until open clears it while no tidy is running; finished
     * false means a run is in progress.
     */
    val runs = mutableStateMapOf<String, TidyRun>()
    val matchOn = mutableStateMapOf<String, Boolean>()
    val matchBusy = mutableStateMapOf<String, Boolean>()
    val notes = mutableStateMapOf<String, String>()
    val confirm = mutableStateMapOf<String, Boolean>()

    fun view(id: String): TidyView? = views[id]
    fun tidying(id: String): Boolean = runs[id]?.finished == false

    /**
     * Tries the keep chosen on screen first, then the server's own keep if keepOk accepts it, then
     * "7d"; with nothing chosen and a server keep that fails keepOk, the result is "7d".
     */
    fun keepOf(id: String): String =
        keep[id] ?: views[id]?.core?.keep?.takeIf { TidyCli.keepOk(it) } ?: "7d"

    /** Open the screen for this server and read the state of its backups. */
    fun open(s: Server) {
        c.screen = Screen.TidyBackups(s.id)
        // A tidy that is running keeps running: coming back to the screen must not hide
        // it or make it look finished.
        if (!tidying(s.id)) {
            runs.remove(s.id)
            notes.remove(s.id)
            views.remove(s.id)
            keep.remove(s.id)
            corePlans.remove(s.id)
            bsPlans.remove(s.id)
        }
        check(s)
    }

    /** Read the state of the backups on this server and on its backup server. */
    fun check(s: Server) {
        // The current view is kept only when it is already CHECKING with its core known; anything
        // else is reset to CHECKING with the backup side WAITING.
        val keep = views[s.id]
        if (keep == null || keep.phase != TidyPhase.CHECKING || keep.core == null) {
            views[s.id] = TidyView(TidyPhase.CHECKING, null, TidyBsState.WAITING)
        }
        c.scope.launch { readChecks(s) }
    }

    /** Reads this server's backups, then the copy on its backup server if there is one, and plans. */
    internal suspend fun readChecks(s: Server) {
        // A 300-second limit; core adds another 15 seconds to the SSH call itself.
        val check = core(s, TidyCli.coreCheckArgs(), 300)
        val core = TidyCli.core(check.out)
        // An unreadable result is sorted three ways: a dropped connection gives a FAILED view,
        // refusal text is shown as the failure, and anything else is marked OLD.
        if (core == null) {
            views[s.id] = when {
                check.dropped -> TidyView(TidyPhase.FAILED, message = "${s.name} didn't answer. Check that it is on, then try again.")
                TidyCli.refused(check.out) != null -> TidyView(TidyPhase.FAILED, message = TidyCli.refused(check.out)!!)
                else -> TidyView(TidyPhase.OLD)
            }
            return
        }

        // Backup servers whose details are not known yet are polled first; a failed poll is ignored.
        val candidates = c.backupServers.backupServers()
        candidates.forEach { b -> if (c.backupServers.doc(b) == null) runCatching { c.backupServers.poll(b, true) } }
        // A backup server counts only if its source name passes sourceOk; otherwise the server is
        // handled as having none.
        val bs = c.backupServers.sourceFor(s)?.takeIf { TidyCli.sourceOk(it.second.name) }
        val bsDevice = bs?.first
        val bsSource = bs?.second?.name

        // The keep is seeded only once, so a choice made on screen survives later rechecks.
        if (keep[s.id] == null) keep[s.id] = core.keep?.takeIf { TidyCli.keepOk(it) } ?: "7d"
        val at = c.p.now()

        if (bs == null) {
            views[s.id] = TidyView(TidyPhase.READY, core, TidyBsState.NONE, checkedAt = at)
            plan(s)
            return
        }
        // Published as WORKING before the remote check, so the screen shows progress while it
        // runs.
        views[s.id] = TidyView(TidyPhase.READY, core, TidyBsState.WORKING, bsServer = bsDevice, source = bsSource, checkedAt = at)

        val newest = core.newestTime
        // Without a valid newest time there is nothing to compare the copy against, so planning
        // goes ahead for this server alone.
        if (newest == null || !TidyCli.epochOk(newest)) {
            views[s.id] = TidyView(
                TidyPhase.READY, core, TidyBsState.WAITING, bsServer = bsDevice, source = bsSource,
                checkedAt = at, bsMessage = "Nothing to compare yet. ${s.name} has no backup.",
            )
            plan(s)
            return
        }
        // Both values are non-null here because bs was non-null.
        val r = bsRun(bsDevice!!, TidyCli.bsCheck(bsSource!!, newest), 150)
        val read = TidyCli.bsCheckOf(r.out)
        views[s.id] = when {
            read != null -> {
                // The match setting is taken from the backup server's own answer, and only when
                // that answer could be read.
                matchOn[s.id] = read.matched
                TidyView(TidyPhase.READY, core, TidyBsState.DONE, bs = read, bsServer = bsDevice, source = bsSource, checkedAt = at)
            }
            r.dropped -> TidyView(
                TidyPhase.READY, core, TidyBsState.FAILED, bsServer = bsDevice, source = bsSource,
                checkedAt = at, bsMessage = "${bsDevice.name} didn't answer. Check that it is on, then try again.",
            )
            TidyCli.refused(r.out) != null -> TidyView(
                TidyPhase.READY, core, TidyBsState.FAILED, bsServer = bsDevice, source = bsSource,
                checkedAt = at, bsMessage = TidyCli.refused(r.out)!!,
            )
            else -> TidyView(TidyPhase.READY, core, TidyBsState.OLD, bsServer = bsDevice, source = bsSource, checkedAt = at)
        }
        plan(s)
    }

    /** Set how long backups are kept, and work out the plan again. */
    fun setKeep(s: Server, k: String) {
        // An invalid keep, or a change made during a tidy, is ignored without a message.
        if (!TidyCli.keepOk(k)) return
        if (tidying(s.id)) return
        keep[s.id] = k
        c.scope.launch { plan(s) }
    }

    /** Work out, on disk, what the keep you chose would remove. */
    internal suspend fun plan(s: Server) {
        val view = views[s.id] ?: return
        if (view.phase != TidyPhase.READY) return
        val k = keepOf(s.id)
        // Example: two plans start quickly and get generations 1 and 2. When plan 1 returns,
        // planGen is already 2, so its result is dropped and planning stays true until plan 2's
        // finally clears it.
        val gen = (planGen[s.id] ?: 0) + 1
        planGen[s.id] = gen
        planning[s.id] = true
        // Old plans are cleared first, so blocked shows "Working out what goes…" rather than stale
        // figures.
        corePlans.remove(s.id)
        bsPlans.remove(s.id)
        try {
            core(s, TidyCli.corePlanArgs(k), 300).let { check ->
                TidyCli.plan(check.out)?.takeIf { planGen[s.id] == gen }?.let { corePlans[s.id] = it }
            }
            val bs = view.bsServer
            val source = view.source
            // The backup server is planned only after its check succeeded.
            if (bs != null && source != null && view.bsState == TidyBsState.DONE) {
                bsRun(bs, TidyCli.bsPlan(source, k), 150).let { check ->
                    TidyCli.plan(check.out)?.takeIf { planGen[s.id] == gen }?.let { bsPlans[s.id] = it }
                }
            }
        } finally {
            if (planGen[s.id] == gen) planning.remove(s.id)
        }
    }

    /**
     * A missing plan counts as zero, for example 100 bytes from this server and no backup plan
     * gives 100.
     */
    fun totalFrees(id: String): Long = (corePlans[id]?.freesBytes ?: 0L) + (bsPlans[id]?.freesBytes ?: 0L)
    fun removes(id: String): Int = (corePlans[id]?.removes ?: 0) + (bsPlans[id]?.removes ?: 0)

    /**
     * Why the button must not be offered, or null when it must.
     */
    fun blocked(id: String): String? {
        // The checks run in order and the first reason found is returned, so a failed core check
        // hides any problem on the backup side.
        val view = views[id] ?: return "Checking…"
        if (view.phase != TidyPhase.READY) return "Checking…"
        if (tidying(id)) return "Tidying…"
        val core = view.core ?: return "Checking…"
        if (!core.pass) return core.why ?: "The newest backup didn't pass its check."
        when (view.bsState) {
            // With no backup server there is nothing more to check on that side.
            TidyBsState.NONE -> Unit
            TidyBsState.DONE -> if (view.bs?.pass != true) return view.bs?.why ?: "The copy on ${view.bsServer?.name} didn't pass its check."
            TidyBsState.OLD -> return "Update ${view.bsServer?.name} to tidy both."
            TidyBsState.FAILED -> return view.bsMessage?.ifBlank { null } ?: "${view.bsServer?.name} couldn't be checked."
            else -> return view.bsMessage?.ifBlank { null } ?: "Checking…"
        }
        // The plans are checked last, so the button appears only once every plan it depends on is
        // ready.
        if (planning[id] == true || corePlans[id] == null) return "Working out what goes…"
        if (view.bsState == TidyBsState.DONE && bsPlans[id] == null) return "Working out what goes…"
        return null
    }

    /**
     * Remove what the keep does not cover, on this server and on its backup server if
     * there is one. The preconditions are read again here rather than trusted from the screen.
     */
    fun apply(s: Server) {
        val view = views[s.id] ?: return
        // Any run, even a finished one, blocks another apply until open clears it.
        if (runs[s.id] != null) return
        if (blocked(s.id) != null) return
        val core = view.core ?: return
        // The newest backup's time is passed to the backup server's apply.
        val timestamp = core.newestTime ?: return
        val k = keepOf(s.id)
        val bs = view.bsServer
        val bsName = bs?.name
        // Builds the step list: a first line that is always DONE, then this server, then the
        // backup server only if there is one, then the check again. That gives four steps with a
        // backup server and three without.
        fun steps(a: TidyStepState, b: TidyStepState, d: TidyStepState,
                  aw: String = "Tidying this server…",
                  bw: String = "Tidying $bsName…",
                  dw: String = if (bsName != null) "Checking both again" else "Checking again",
                  ) = listOf(
            "Checked the newest backup on ${if (bsName != null) "both" else "this server"}" to TidyStepState.DONE,
            aw to a,
        ) + (if (bsName != null) listOf(bw to b) else emptyList()) + listOf(
            dw to d,
        )

        // The run is stored before the coroutine starts, so a second tap returns at the runs
        // check.
        runs[s.id] = TidyRun(steps(TidyStepState.WORKING, TidyStepState.WAIT, TidyStepState.WAIT))
        notes.remove(s.id)

        c.scope.launch {
            // These are shared by report and summarise and updated as each step ends.
            var freed = 0L
            var failure: String? = null
            var noAnswer = false
            var coreLine = "Tidying this server…"
            var bsLine = "Tidying $bsName…"

            suspend fun report(a: TidyStepState, b: TidyStepState, d: TidyStepState) {
                runs[s.id] = TidyRun(steps(a, b, d, coreLine, bsLine))
            }

            // Records how the run ended, however the block below is left.
            suspend fun summarise() {
                // Reads the view after readChecks may have refreshed it, so the summary reflects
                // the state after tidying.
                val reread = views[s.id]
                val readCore = reread?.core
                val kept = if (reread != null && readCore != null) {
                    if (reread.bs != null) "Both kept ${TidyCli.copies(readCore.copies)}" else "Kept ${TidyCli.copies(readCore.copies)}"
                } else ""
                // With no failure, the proof depends on whether the recheck found the state safe.
                val proof = if (failure == null && reread?.safe == true) "the newest backup read back fine"
                else if (failure == null) "but the check afterwards found something"
                else ""
                // A step still working is settled by the check afterwards.
                val last = runs[s.id]?.steps.orEmpty().map { (name, st) ->
                    name to if (st == TidyStepState.WORKING) {
                        if (failure != null || reread?.safe != true) TidyStepState.FAILED else TidyStepState.DONE
                    } else st
                }
                // After a lost answer, the copy count found by the recheck is added to the failure
                // message.
                val found = if (noAnswer) {
                    if (readCore != null) " It has ${TidyCli.copies(readCore.copies)} now." else ""
                } else ""
                // Marked finished first, so blocked reports the state rather than the run.
                runs[s.id] = TidyRun(last, true)
                runs[s.id] = TidyRun(
                    last,
                    true,
                    freed,
                    listOf(kept, proof).filter { it.isNotBlank() }.joinToString(" · "),
                    failure?.let { it + found }
                        ?: reread?.takeIf { it.phase == TidyPhase.READY && !it.safe }?.let { blocked(s.id) },
                )
            }

            try {
            // Tidying may take up to 1800 seconds before it is treated as stopped.
            val a = TidyCli.applied(core(s, TidyCli.coreApplyArgs(k), 1800).out)
            if (a == null || !a.pass) {
                // No answer at all leaves it unknown what was removed, so it is read again below.
                val stopped = a == null
                noAnswer = stopped
                coreLine = if (stopped) "No answer from this server" else "Couldn't tidy this server"
                failure = a?.why
                    ?: "${s.name} didn't answer in time, so it isn't known whether anything was removed. It was checked again just now."
                report(TidyStepState.FAILED, TidyStepState.WAIT, TidyStepState.WAIT)
            } else {
                freed += a.freedBytes
                coreLine = "Tidied this server · freed ${TidyCli.words(a.freedBytes)}"
                // Without a backup server, the final check step starts working at once.
                report(TidyStepState.DONE, if (bs != null) TidyStepState.WORKING else TidyStepState.WAIT, if (bs == null) TidyStepState.WORKING else TidyStepState.WAIT)

                val source = view.source
                if (bs != null && source != null) {
                    val apply = TidyCli.bsApply(source, k, timestamp)
                    val b = TidyCli.applied(bsRun(bs, apply, 1800).out)
                    if (b == null || !b.pass) {
                        // The message makes clear that only half of the tidy happened.
                        failure = (b?.why ?: "$bsName didn't answer.") + " This server was tidied; $bsName was not."
                        bsLine = "Couldn't tidy $bsName"
                        report(TidyStepState.DONE, TidyStepState.FAILED, TidyStepState.WORKING)
                    } else {
                        freed += b.freedBytes
                        bsLine = "Tidied $bsName · freed ${TidyCli.words(b.freedBytes)}"
                        report(TidyStepState.DONE, TidyStepState.DONE, TidyStepState.WORKING)
                    }
                }
            }
            // The state is read again unless this server refused to tidy.
            if (failure == null || coreLine.startsWith("Tidied") || noAnswer) readChecks(s)
            } finally { summarise() }

            // summarise has already stored the final run, so its failure decides the message.
            val last = runs[s.id]
            // The second argument reports whether the run failed.
            c.say(
                if (last?.failure == null) "Tidied backups on ${s.name} · freed ${TidyCli.words(freed)}."
                else "Tidying ${s.name} stopped: ${last.failure}",
                last?.failure != null,
            )
        }
    }

    /** Switch matching on the backup server on or off, one request at a time. */
    fun setMatch(s: Server, on: Boolean) {
        val view = views[s.id] ?: return
        // Matching can be changed only once the backup server's check succeeded.
        if (view.bsState != TidyBsState.DONE || view.bsServer == null || view.source == null) return
        // A repeated tap, or a request for the state already in place, is dropped.
        if (matchBusy[s.id] == true || matchOn[s.id] == on) return
        matchBusy[s.id] = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                val check = bsRun(
                    view.bsServer!!,
                    TidyCli.bsMatch(view.source!!, if (on) keepOf(s.id) else null),
                    90,
                )
                val read = TidyCli.matched(check.out)
                // The saved state must match the request; otherwise a note is shown and matchOn is
                // left unchanged.
                if (read == null || read.matched != on) {
                    notes[s.id] = "The choice could not be saved. Try again."
                    return@launch
                }
                matchOn[s.id] = read.matched
            } finally {
                // The busy flag is cleared even after the early return or an exception.
                matchBusy.remove(s.id)
            }
        }
    }

    /**
     * Only an unfinished run is reported, under the id "tidy:" followed by the server id.
     */
    fun running(s: Server): Controller.RunningTask? {
        val run = runs[s.id] ?: return null
        if (run.finished) return null
        return Controller.RunningTask("tidy:${s.id}", s.id, "Tidying backups on ${s.name}", run.current)
    }

    fun canOpen(s: Server): Boolean =
        s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    internal fun show(id: String, v: TidyView) {
        views[id] = v
    }

    /**
     * Logs in as the root target when the configured user is not root and root access is recorded
     * as OK for this server.
     */
    private fun login(s: Server): Server =
        if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s

    private suspend fun core(s: Server, args: List<String>, timeoutSec: Int): Out {
        val target = login(s)
        val r = withContext(c.p.io) {
            // The script is piped into "sh -s". The SSH limit is in milliseconds and allows 15
            // seconds beyond the script's own limit, so 300 seconds becomes 315000.
            c.ssh.run(SshCall(SshTo.OfServer(target), c.bank.who(target), "sh -s", MoveCli.script(args, timeoutSec), (timeoutSec + 15) * 1000))
        }
        // Exit code 255, which the ssh client uses for its own errors, or a timeout is counted as
        // a dropped connection.
        return Out(r.out, r.exit == 255 || r.timedOut)
    }

    private suspend fun bsRun(bs: Server, script: String, timeoutSec: Int): Out {
        val r = c.caps.run(bs, script, timeoutSec)
        return Out(r.out, r.exit == 255 || r.timedOut)
    }

    /**
     * Pairs the command output with whether the connection dropped.
     */
    private class Out(val out: String, val dropped: Boolean)
}
