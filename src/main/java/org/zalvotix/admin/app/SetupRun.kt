package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.EncryptStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReinstallStep
import org.zalvotix.admin.install.StepChoice

/** The steps a build runs, and the state of each.
 *
 *  The steps come from where this server actually is: a clean system is
 *  installed first only if an erase was asked for, one whose disk was
 *  already encrypted here is not encrypted again, and a domain is only set
 *  up if it was asked for. */
class SetupRun(private val c: Controller) {

    var steps by mutableStateOf(listOf<RunStep>())
    var running by mutableStateOf(false)
    var finished by mutableStateOf(false)
    var error by mutableStateOf("")

    fun reset() {
        steps = emptyList(); running = false; finished = false; error = ""
    }

    /** The list of steps, built from the installer's and the wizard's state. */
    fun plan(): List<RunStep> {
        val i = c.installer; val w = c.wizard; val sf = i.safety
        val s = i.ctx().server
        val out = mutableListOf<RunStep>()
        fun add(id: String, title: String, secs: Int) {
            out.add(RunStep(id, title, secs))
        }
        // Listed as already done when the server was ordered.
        if ((i.path == PathId.BUY || i.path == PathId.MAIL) && w.buyPhase == Phase.DONE || w.wasBought) {
            // Since && binds before ||, wasBought alone is enough to list this step. Its zero
            // seconds never add to the time left.
            out.add(RunStep("ordered", "Server ordered", 0, RunState.DONE))
        }
        if (i.draft["erase"] == "yes") add("erase", "Clean system installed", 240)
        // Skipped when the disk was already encrypted on this server.
        if (sf.diskPassword() != null && s?.madeHere?.contains("encrypt") != true) {
            add("encrypt", "Disk encrypted", 480)
        }
        // Skipped when the server already runs ZalvoTix.
        if (s?.runsZalvoTix != true) add("install", "Installing ZalvoTix", 360)
        if (i.wantDomain != null) add("domain", "Web address and padlock", 60)
        return out
    }

    /** Whole minutes roughly left. */
    val minutesLeft: Int
        get() = (steps.filter { it.state == RunState.PENDING || it.state == RunState.NOW }
            .sumOf { it.typicalSecs } + 59) / 60

    val doneCount: Int
        get() = steps.count { it.state == RunState.DONE }

    /** Progress from 0 to 1; a running step counts as 0.4 of a step. */
    val fraction: Float
        get() = if (steps.isEmpty()) 0f
        else (doneCount + (if (steps.any { it.state == RunState.NOW }) 0.4f else 0f)) /
                steps.size

    fun start() {
        // Stops a second loop from running the same steps at once.
        if (running) return
        // The steps done are kept, so DONE states survive a retry; the rest are planned afresh, so
        // a choice changed since (such as no encryption) counts.
        steps = steps.filter { it.state == RunState.DONE }.let { done -> done + plan().filter { n -> done.none { it.id == n.id } } }
        running = true; finished = false; error = ""
        // A failed step is retried; steps already done are skipped.
        steps.filter { it.state == RunState.FAILED }.forEach { it.state = RunState.PENDING }
        c.scope.launch {
            try {
                for (s in steps) {
                    if (s.state == RunState.DONE) continue
                    // Set before the work starts, so fraction counts this step as 0.4 while it
                    // runs.
                    s.state = RunState.NOW
                    val t0 = c.p.now()
                    val err = runOne(s)
                    // now() is in milliseconds; the result is capped at zero in case the clock
                    // steps back.
                    s.tookSecs = ((c.p.now() - t0) / 1000).coerceAtLeast(0)
                    if (err != null) {
                        s.state = RunState.FAILED; s.note = err; error = err
                        // Later steps stay PENDING and finished stays false; the finally block
                        // still clears running.
                        return@launch
                    }
                    s.state = RunState.DONE
                }
                finished = true
            } finally {
                running = false
            }
        }
    }

    /** Checks once a second until done or failed holds; false if maxMs
     *  passes first. This only watches, the work runs elsewhere. */
    private suspend fun waitFor(
        maxMs: Long,
        done: () -> Boolean, failed: () -> Boolean
    ): Boolean {
        var waited = 0L
        while (true) {
            // Checked before the timeout, so a phase reached on the last tick still counts. True
            // means done or failed, so callers must check which.
            if (done() || failed()) return true
            if (waited >= maxMs) return false
            // Only the delays are counted, so the real wait can run longer than maxMs.
            delay(1000); waited += 1000
        }
    }

    private suspend fun runOne(s: RunStep): String? {
        val w = c.wizard; val i = c.installer; val sf = i.safety
        val x = i.ctx()
        when (s.id) {
            "erase" -> {
                val r = ReinstallStep.act(
                    x, StepChoice(
                        "wipe",
                        "Erase",
                        values = mapOf("typed" to w.serverName, "override" to "true")
                    )
                )
                if (r is ActResult.Failed) return r.message
                if (!waitFor(
                        40 * 60 * 1000L,
                        { w.reinstallPhase == Phase.DONE },
                        { w.reinstallPhase == Phase.FAILED })
                ) return "The reinstall is taking longer than 40 minutes, so this stopped waiting. Look at the server in your hosting account; nothing more was done."
                // waitFor returned true, so the reinstall is either done or failed.
                if (w.reinstallPhase == Phase.FAILED) return w.reinstallMessage.ifBlank { "The reinstall didn't finish." }
                // Moves the wizard on to encryption once the reinstall is done.
                w.continueToEncrypt()
                return null
            }

            "encrypt" -> {
                val disk = sf.diskPassword()
                    ?: return "There is no disk password."
                // Only pressed when encryption is not already running or
                // waiting for input.
                if (w.encPhase != Phase.RUNNING && w.encPhase != Phase.NEEDS_INPUT) {
                    w.continueToEncrypt()
                }
                // Keys are saved when the saved choice was made or the draft asks for it with "1".
                val saved = sf.disk == DiskChoice.SAVED || i.draft["savemine"] == "1"
                val r = EncryptStep.act(
                    x, StepChoice(
                        "encrypt",
                        "Encrypt",
                        values = mapOf("password" to disk, "again" to disk, "save" to saved.toString())
                    )
                )
                if (r is ActResult.Failed) return r.message
                // Saving keys needs a keeper; this stops with its message.
                if (r is ActResult.NeedsKeeper) return r.message
                // The work runs in the wizard's own scope. Wait for it.
                if (!waitFor(
                        90 * 60 * 1000L,
                        { w.encPhase == Phase.DONE },
                        { w.encPhase == Phase.FAILED || w.encPhase == Phase.IDLE })
                ) return "The encryption is taking longer than 90 minutes, so this stopped waiting. It may still be running: look at the server before doing anything else."
                // Any phase other than DONE is a failure here, including IDLE.
                if (w.encPhase != Phase.DONE) return w.encMessage.ifBlank { "The encryption didn't finish." }
                sf.confirmed()
                if (sf.disk == DiskChoice.OWN) {
                    // Only a password the user typed is cleared, and only once the encryption is
                    // confirmed.
                    sf.password = ""; sf.again = ""
                }
                w.continueToInstall()
                return null
            }

            "install" -> {
                val r = InstallLpStep.act(i.ctx(), StepChoice("install", "Install"))
                if (r is ActResult.Failed) return r.message
                if (!waitFor(
                        60 * 60 * 1000L,
                        { w.installPhase == Phase.DONE }, { w.installPhase == Phase.FAILED })
                ) return "The install is taking longer than an hour, so this stopped waiting. Look at the server before running it again."
                if (w.installPhase == Phase.FAILED) return w.installMessage.ifBlank { "The install didn't finish." }
                return null
            }

            "domain" -> {
                // With no server known, the domain step is marked done without doing anything.
                val s = i.ctx().server ?: return null
                i.applyDomain(s)
                return null
            }
        }
        // An unknown id, or a step with nothing to run, counts as success. "ordered" is already
        // DONE, so the loop never reaches here for it.
        return null
    }

}
