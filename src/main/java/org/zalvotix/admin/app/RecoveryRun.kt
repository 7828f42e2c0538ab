package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * Recovering a server.
 *
 * This drives the recovery steps as live screen state the UI reads.
 * Each step has one card, which is DONE, SKIPPED, FAILED or DOING.
 *
 * Steps:
 *
 *   RESCUE    switch rescue mode on — through the provider's API, or
 *             with one tap in the provider's panel.
 *   LOGIN     reach the rescue system — this device's SSH key first,
 *             else a rescue password handed over, or pasted by the user.
 *   LOOK      ask what is underneath — whether there is a disk, and
 *             whether it is encrypted.
 *   OPEN      open the disk — the disk password is needed only when the
 *             disk is encrypted.
 *   FIX       put access back — only what the user ticked.
 *   CLOSE     close the disk again.
 *   RESTART   switch rescue mode off, so the next boot is from the real disk.
 *   UNLOCK    unlock the disk at boot — only when the disk is encrypted.
 *   VERIFY    sign in over SSH and check whether the WebUI answers.
 *   WEBUI     reset the WebUI sign-in — only when the user ticked it.
 *
 * It is resumable: [phase] tells where it stopped and what it waits for.
 */
class RecoveryRun(private val w: RecoveryWorld) {

    /** What the user asked for. */
    val choices = RChoices()

    var phase: RPhase by mutableStateOf(RPhase.CONFIRM)
        private set
    var message: String by mutableStateOf("")
        private set
    /** The screen's cards, in order. */
    val lines = mutableStateListOf<RLine>()
    /** True while the server may still be in rescue mode. */
    var rescueMayBeOn: Boolean by mutableStateOf(false)
        private set
    /** Reminders to show once this is over. */
    val summary = mutableStateListOf<String>()
    /**
     * True when the disk password given was wrong, as opposed to the run
     * failing. Cleared the moment a new password is submitted.
     */
    var wrongPassword: Boolean by mutableStateOf(false)
        private set

    /**
     * at indexes both steps and lines, which are built together in start().
     */
    private var steps: List<RStep> = emptyList()
    private var at = 0
    private var started = false

    // What was gathered, kept only for the duration of the run.
    private var rescuePw: CharArray? = null
    /**
     * Kept as a String, so wipe() can only drop it.
     */
    private var diskPw: String? = null
    // Whether the disk password was read from the vault rather than typed.
    private var diskPwFromVault = false
    private var found: RescueAnswer? = null          // LOOK's and OPEN's findings
    private var panelWants = 0
    private var panelOnDone = false
    private var panelOffDone = false
    private var panelBackDone = false

    private var noDropbear = false
    /**
     * Null until LOOK has run.
     */
    private var encrypted: Boolean? = null
    private var oldRoot: String? = null   // the root password before FIX, to put back on failure
    private var newRoot: String? = null   // generated; wiped when over
    private var key: String? = null       // this device's public key
    private var rootPasswordSet = false

    /** The card being worked on, if any. */
    val current: RLine?
        get() = lines.firstOrNull { it.state == RLineState.DOING }
            ?: lines.firstOrNull { it.state == RLineState.FAILED }

    val running: Boolean get() = phase == RPhase.RUNNING

    /** 4..100 — the share of cards that have finished in any way. */
    val percent: Int
        get() = if (lines.isEmpty()) 0
            else (100 * lines.count {
                // Only DONE and SKIPPED count. With 9 cards and 2 done, 200 / 9 = 22. The floor of
                // 4 keeps the bar visible before any card is done.
                it.state == RLineState.DONE || it.state == RLineState.SKIPPED
            } / lines.size).coerceIn(4, 100)

    private fun log(t: String) = w.log("recover: $t")

    // ── control ─────────────────────────────────────────────────

    suspend fun start() {
        // Allowed entries: after BACK, before the first start, or a started run held on the vault.
        // A started run that FAILED goes through retry() instead, so its cards and progress are
        // kept.
        if (!(phase == RPhase.BACK || (!started && (phase == RPhase.CONFIRM ||
                phase == RPhase.NEEDS_VAULT || phase == RPhase.NEEDS_DISK_PASSWORD ||
                phase == RPhase.FAILED)) || (started && phase == RPhase.NEEDS_VAULT))) return
        // Coming back from BACK clears per-run flags and panel progress, so this start rebuilds
        // the cards and runs from the first step.
        if (phase == RPhase.BACK) { started = false; rescueMayBeOn = false; rootPasswordSet = false; noDropbear = false; panelOnDone = false; panelOffDone = false; panelBackDone = false; panelWants = 0; at = 0 }
        summary.clear(); wrongPassword = false

        // This device's SSH key.
        when (val k = w.deviceKey()) {
            is DeviceKey.Ok -> key = k.line
            is DeviceKey.None -> return stop("This device has no SSH key to log in to the " +
                "rescue system with. Open Keys, make or pick one, and try again. " +
                "Nothing was changed.")
            is DeviceKey.Unreadable -> {
                // resume() restarts from here if the run had not started.
                phase = RPhase.NEEDS_VAULT; message = k.why + " Nothing was changed."; return
            }
        }

        // Only a server known to be encrypted asks for the disk password up front.
        if (w.knownEncrypted && diskPw == null) when (val d = w.diskPassword()) {
            is DiskPw.Found -> {
                diskPw = d.pw
                diskPwFromVault = true
            }
            is DiskPw.Locked -> {
                phase = RPhase.NEEDS_VAULT; message = d.why + " Nothing was changed."; return
            }
            DiskPw.Absent -> {
                phase = RPhase.NEEDS_DISK_PASSWORD; message =
                    "LibreVault does not keep this server's disk password. Type it " +
                        "once; nothing was changed yet."
                return
            }
        }

        if (!started) {
            // WEBUI is the only step left out. The others decide inside whether to skip.
            steps = RStep.values().filter { it != RStep.WEBUI || choices.resetWebui }
            lines.clear(); steps.forEach { lines.add(RLine(it)) }
            at = 0; started = true
        }
        phase = RPhase.RUNNING; message = ""
        drive()
    }

    suspend fun resume() {
        when (phase) {
            RPhase.NEEDS_VAULT -> {
                // A run that stopped before it started has no lines to
                // continue: begin it now.
                if (!started) { start(); return }
                phase = RPhase.RUNNING; message = ""; drive()
            }
            RPhase.NEEDS_DISK_PASSWORD -> {
                if (diskPw == null) return                // no password given yet
                if (!started) { start(); return }
                phase = RPhase.RUNNING; message = ""; drive()
            }
            RPhase.NEEDS_RESCUE_PASSWORD -> {
                if (rescuePw == null) return
                phase = RPhase.RUNNING; message = ""; drive()
            }
            RPhase.NEEDS_PANEL -> {
                // panelWants says which manual panel step is awaited. 1 means switching rescue on
                // (RESCUE), 2 means switching it off (RESTART), and 3 means switching it off while
                // going back. resume() only moves on once panelDone() set the matching flag.
                val ok = when (panelWants) {
                    1 -> panelOnDone; 2 -> panelOffDone
                    3 -> panelBackDone; else -> false
                }
                if (!ok) return
                if (panelWants == 3) {
                    // Rescue mode was switched off in the panel: finish going back.
                    panelWants = 0; panelBackDone = false; finishBack(); return
                }
                phase = RPhase.RUNNING; message = ""; drive()
            }
            else -> {}
        }
    }

    /** The user typed the disk password the vault doesn't hold. */
    fun submitDiskPassword(pw: String) { diskPw = pw; diskPwFromVault = false; wrongPassword = false }

    /**
     * The earlier paste is zeroed before it is replaced.
     */
    fun submitRescuePassword(pw: CharArray) { rescuePw?.fill('\u0000'); rescuePw = pw }

    /** The user says the manual panel step asked for is done. */
    fun panelDone() {
        when (panelWants) {
            1 -> panelOnDone = true
            2 -> panelOffDone = true
            3 -> panelBackDone = true
            else -> {}
        }
    }

    /** Retry the step that failed. */
    suspend fun retry() {
        if (phase != RPhase.FAILED) return
        // The cursor was left on the failed step. Its card is reset so drive() starts it cleanly.
        lines.getOrNull(at)?.let { it.state = RLineState.WAITING; it.note = "" }
        phase = RPhase.RUNNING; message = ""; drive()
    }

    // ── get out of it safely ──────────────────────────────────────

    /**
     * Take the server back out of rescue mode and boot it from its own
     * disk, without finishing the recovery.
     */
    suspend fun switchBack() {
        // Refused mid-run. Setting RUNNING blocks other starts while going back.
        if (running) return
        phase = RPhase.RUNNING
        message = "Putting the server back as it was"

        // A disk left open is closed first. Best-effort: if the rescue
        // system cannot be reached, rescue mode is still switched off.
        try {
            // Closing is best-effort. Any error other than cancellation is swallowed so rescue mode is still switched off.
            if (w.rescueUp()) w.run(runScript("close"), null, 60_000)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) { }

        if (w.viaApi) finishBack() else {
            panelWants = 3
            phase = RPhase.NEEDS_PANEL
            message = "Switch rescue mode off in ${w.company}'s panel, then press " +
                "Continue. ${w.serverName} then restarts from its own disk."
        }
    }

    private suspend fun finishBack() {
        phase = RPhase.RUNNING
        val err = w.rescueOff()
        // Rescue mode may still be on, so the warning is kept.
        if (err != null) {
            phase = RPhase.FAILED; message = err; rescueMayBeOn = true; return
        }
        wipe()
        rescueMayBeOn = false
        // With started false and phase BACK, start() accepts a fresh run.
        started = false
        phase = RPhase.BACK
        // Either a new root password or a completed FIX means the server was changed.
        val changed = rootPasswordSet ||
            lines.any { it.step == RStep.FIX && it.state == RLineState.DONE }
        message = "Rescue mode is off and ${w.serverName} is restarting from its own disk." +
            if (changed) " The access you put back stays." else " Nothing on it was changed."
    }

    /** Burn the secrets. */
    fun wipe() {
        // Only the CharArray can be zeroed; the String values can only be dropped.
        rescuePw?.fill('\u0000'); rescuePw = null
        diskPw = null; newRoot = null; oldRoot = null
    }

    // ── the run ─────────────────────────────────────────────────

    private fun stop(text: String) { phase = RPhase.FAILED; message = text }

    /**
     * Arguments are joined with single spaces and no quoting, so each must be one word. That is
     * why keys travel as base64.
     */
    private fun runScript(cmd: String, vararg more: String): String =
        "bash /root/libreadmin-recover.sh " + cmd + more.joinToString("") { " $it" }

    private suspend fun drive() {
        while (true) {
            // Past the last card: the run is complete.
            if (at >= steps.size) { finish(); return }
            val line = lines[at]
            line.state = RLineState.DOING
            // A fresh step: any note left from a step that waited is no
            // longer true.
            line.note = ""

            // Only the exception's class name is logged and shown, not its message.
            val out = try {
                runStep(steps[at], line)
            } catch (e: CancellationException) {
                // Cancellation must propagate.
                throw e
            } catch (e: Exception) {
                log("${steps[at]} threw ${e::class.simpleName}")
                Out.Fail("Something went wrong (${e::class.simpleName}).")
            }

            when (out) {
                Out.Done -> {
                    line.state = RLineState.DONE
                    // Drop a waiting note that is no longer true.
                    if (line.note.startsWith("Waiting") || line.note.endsWith("a few minutes")) line.note = ""
                    at++
                }
                is Out.Skip -> {
                    line.state = RLineState.SKIPPED; line.note = out.note; at++
                }
                is Out.Wait -> {
                    // Held on this step until the user gives what it asked for.
                    line.state = RLineState.DOING
                    return
                }
                is Out.Fail -> {
                    // The cursor stays on the failed step, so retry() reruns exactly this one.
                    line.state = RLineState.FAILED; line.note = out.text
                    phase = RPhase.FAILED; message = out.text
                    log("${steps[at]} failed")
                    return
                }
            }
        }
    }

    /** What one step concluded. */
    private sealed interface Out {
        object Done : Out
        class Skip(val note: String = "") : Out
        /** Held, waiting for the person (vault locked, no password, panel step). */
        class Wait : Out
        class Fail(val text: String) : Out
    }

    private fun finish() {
        wipe()
        phase = RPhase.DONE
        message = "You are back in ${w.serverName}."
        if (choices.sshKey) summary.add("This device's key is on the server again.")
        // No reminder is given when FIX found no remote unlock to put the key into.
        if (choices.unlockKey && !noDropbear) summary.add("The disk-unlock key is back.")
        if (rootPasswordSet) summary.add("A new root password is kept in LibreVault. " +
            "It is not shown unless you ask for it.")
    }

    private suspend fun runStep(s: RStep, line: RLine): Out = when (s) {
        RStep.RESCUE -> stepRescue(line)
        RStep.LOGIN -> stepLogin(line)
        RStep.LOOK -> stepLook(line)
        RStep.OPEN -> stepOpen(line)
        RStep.FIX -> stepFix(line)
        RStep.CLOSE -> stepClose(line)
        RStep.RESTART -> stepRestart(line)
        RStep.UNLOCK -> stepUnlock(line)
        RStep.VERIFY -> stepVerify(line)
        RStep.WEBUI -> stepWebui(line)
    }

    private suspend fun stepRescue(line: RLine): Out {
        if (!w.viaApi) {
            if (!panelOnDone) {
                panelWants = 1
                phase = RPhase.NEEDS_PANEL
                message = w.panelWords
                line.note = "Waiting for you to start it in ${w.company}'s panel"
                return Out.Wait()
            }
            // A panel switch cannot be checked from here; the user's word is taken.
            rescueMayBeOn = true
            return Out.Done
        }
        if (w.inRescue()) {
            line.note = "It was already in rescue mode"
            rescueMayBeOn = true
            return Out.Done
        }
        // Set before the call, so a failing or throwing start still leaves the warning on.
        rescueMayBeOn = true
        line.note = "${w.serverName} restarts and is offline for a few minutes"
        return w.startRescue()?.let { Out.Fail(it) } ?: Out.Done
    }

    private suspend fun stepLogin(line: RLine): Out {
        line.note = "Waiting for it to start"
        if (!w.rescueUp()) {
            return Out.Fail("The rescue system did not come up in time. Look at " +
                "${w.serverName} in ${w.company}'s panel, then try again.")
        }
        // Order: this device's key, then a password handed over, then one the user pastes.
        if (!w.keyLogin()) {
            val handed = w.handedPassword()
            val pw: CharArray
            if (handed != null) {
                pw = handed
            } else {
                // Through the API with no emailed password, there is nothing to paste, so the step
                // fails rather than waits.
                if (w.viaApi && !w.emailsPassword) {
                    return Out.Fail("The rescue system did not accept this device's key. Try again, " +
                        "or start rescue mode in ${w.company}'s panel and use its password.")
                }
                val given = rescuePw
                if (given == null) {
                    phase = RPhase.NEEDS_RESCUE_PASSWORD
                    message = if (w.viaApi) "${w.company} emailed a one-time password for the rescue " +
                        "system (or a link that shows it). Paste it here."
                    else "Paste the rescue password ${w.company}'s panel shows."
                    line.note = "Waiting for the rescue password"
                    return Out.Wait()
                }
                pw = given
                // Taken out before use, so a rejected paste is never tried twice.
                rescuePw = null
            }
            val ok = w.passwordLogin(pw)
            pw.fill('\u0000')
            when (ok) {
                null -> return Out.Fail("The built-in terminal could not start.")
                false -> {
                    // A password handed over cannot be retyped by the user, so rejection fails
                    // instead of waiting.
                    if (handed != null) {
                        return Out.Fail("The rescue login ${w.company} showed was not accepted. Try again.")
                    }
                    phase = RPhase.NEEDS_RESCUE_PASSWORD
                    message = "That password was not accepted. Look in the newest email from " +
                        "${w.company} and paste it again."
                    line.note = "Waiting for the rescue password"
                    return Out.Wait()
                }
                // After the password login the key is tried again. Later steps depend on key
                // login, so this must succeed.
                true -> if (!w.keyLogin()) {
                    return Out.Fail("The password was accepted, but this device's key could not " +
                        "be put on the rescue system.")
                }
            }
        }
        // Without a probe command, login alone finishes the step.
        val cmd = w.rescueProbe ?: return Out.Done
        val r = w.run(cmd, null, 25_000)
        return w.rescueProblem(r.out)?.let { Out.Fail(it) } ?: Out.Done
    }

    private suspend fun stepLook(line: RLine): Out {
        // Later steps run the script by its path, so they all depend on this upload.
        if (!w.upload(w.script)) return Out.Fail("Couldn't copy the recovery script to the rescue system.")
        val a = RescueAnswer.of(w.run(runScript("probe"), null, 60_000))
        if (a.v("RESULT") != "ok") {
            return Out.Fail(a.note.ifBlank { "The rescue system did not answer the disk check." })
        }
        found = a
        encrypted = a.v("ENCRYPTED") == "yes"
        // An unencrypted disk must be reported under PLAIN, or there is nothing to open.
        if (encrypted != true && a.v("PLAIN").isBlank()) {
            return Out.Fail("The rescue system shows no disk it can use. Nothing was changed.")
        }
        line.note = if (encrypted == true) "An encrypted disk" else "A disk that is not encrypted"
        return Out.Done
    }

    private suspend fun stepOpen(line: RLine): Out {
        // A disk that is not encrypted is opened with a placeholder password.
        val pw = if (encrypted == true) diskPw else "none"
        if (pw == null) {
            phase = RPhase.NEEDS_DISK_PASSWORD
            message = "Type the disk password."
            line.note = "Waiting for the disk password"
            return Out.Wait()
        }
        // The password goes on stdin followed by a newline, never as an argument.
        val a = RescueAnswer.of(w.run(runScript("open"), pw + "\n", 300_000))
        return when (a.exit) {
            0 -> {
                line.note = a.v("HOSTNAME").ifBlank { "" }
                found = a
                Out.Done
            }
            // Exit 10 means a wrong password. diskPw is cleared so resume() waits until a new one
            // is submitted. fromVault is read first because it is reset on the next line.
            10 -> {
                wrongPassword = true
                val fromVault = diskPwFromVault
                diskPw = null
                diskPwFromVault = false
                phase = RPhase.NEEDS_DISK_PASSWORD
                message = if (fromVault) "The disk password LibreVault keeps did not open the disk. Type the right one."
                    else "That disk password did not open the disk. Check it and type it again."
                line.note = "Waiting for the disk password"
                Out.Wait()
            }
            12 -> Out.Fail("The disk opened, but the server's own system was not found on it. Nothing was changed.")
            13 -> Out.Fail("The rescue system lacks the tools to open an encrypted disk and could not install them. Nothing was changed.")
            else -> Out.Fail(a.note.ifBlank { "The disk could not be opened (code ${a.exit}). Nothing was changed." })
        }
    }

    private suspend fun stepFix(line: RLine): Out {
        if (!choices.any) return Out.Skip("Nothing was ticked")
        // Example: sshUser "admin" gives root and admin; sshUser "root" or blank gives root only.
        val users = listOf("root") + listOfNotNull(w.sshUser.takeIf { it.isNotBlank() && it != "root" })
        val args = ArrayList<String>()
        // Any ticked choice needs the device key here, even a root password alone.
        val k = key ?: return Out.Fail("This device's key is not at hand.")
        if (choices.sshKey) {
            for (u in users) { args.add("--user"); args.add(u) }
            // Base64 turns the key line, which contains spaces, into one word for the command
            // line.
            args.add("--ssh-key-b64"); args.add(b64(k))
        }
        if (choices.unlockKey) {
            args.add("--unlock-key-b64"); args.add(b64(k))
        }
        // The new root password goes to the script on stdin, never on the command line.
        var stdin: String? = null
        if (choices.newRootPassword) {
            // A retried FIX reuses the password already generated, so the server gets the one the
            // vault was given.
            val fresh = newRoot ?: w.newPassword().also { newRoot = it }
            // Once the server took a new root password, a rerun never sends it again.
            if (!rootPasswordSet) {
                // Read once, before the first change, so a failure can hand the earlier password
                // back.
                if (oldRoot == null) oldRoot = w.rootPassword()
                // The vault must hold the password before the server is changed. If the vault
                // refuses, the flag is left out and the root password is not touched.
                if (!w.keepRootPassword(fresh)) {
                    newRoot = null
                    line.note = "LibreVault did not keep a new root password, so it was not changed"
                } else {
                    args.add("--root-password")
                    stdin = fresh + "\n"
                }
            }
        }
        // Nothing left to send, for instance when the vault refused the password. The card is
        // skipped with the vault's note.
        if (args.isEmpty()) return Out.Skip(line.note)
        val a = RescueAnswer.of(w.run(runScript("fix", *args.toTypedArray()), stdin, 600_000))
        if (a.exit != 0) {
            // The server may have taken the new password, so the old one goes back to the vault
            // and the new one is dropped.
            if (stdin != null) {
                w.restoreRootPassword(oldRoot)
                newRoot = null
            }
            return Out.Fail(when (a.exit) {
                20 -> "The disk-unlock key could not be put back: the server's start-up files did not rebuild. They were put back as they were, so nothing is half changed."
                21 -> "A change could not be checked afterwards, so it is not trusted. Nothing was deleted; copies sit beside the changed files."
                else -> a.note.ifBlank { "Getting access back did not finish (code ${a.exit})." }
            })
        }
        if (stdin != null) rootPasswordSet = true
        val notes = ArrayList<String>()
        if (a.v("UNLOCK") == "none") {
            noDropbear = true
            notes.add("This server has no remote disk unlock to put a key into")
        }
        // The script's warning is shown with its first letter capitalised.
        a.v("WARN").takeIf { it.isNotBlank() }?.let { notes.add(it.replaceFirstChar { c -> c.uppercase() }) }
        if (line.note.isNotBlank()) notes.add(line.note)
        line.note = notes.joinToString(". ")
        log("fix done: ${a.v("CHANGED")}")
        return Out.Done
    }

    private suspend fun stepClose(line: RLine): Out {
        // RESTART comes after this step, so rescue mode is never switched off by the run while the
        // disk is still open.
        val a = RescueAnswer.of(w.run(runScript("close"), null, 120_000))
        if (a.exit != 0) {
            return Out.Fail("Something on the server's disk is still in use, so rescue mode was not switched off. Try again.")
        }
        return Out.Done
    }

    private suspend fun stepRestart(line: RLine): Out {
        if (!w.viaApi && !panelOffDone) {
            panelWants = 2
            phase = RPhase.NEEDS_PANEL
            message = "The disk is closed. Switch rescue mode off in ${w.company}'s panel, then press " +
                "Continue: ${w.serverName} restarts from its own disk."
            line.note = "Waiting for you to switch it off in ${w.company}'s panel"
            return Out.Wait()
        }
        // On an error rescueMayBeOn stays true, so the warning remains.
        w.rescueOff()?.let { return Out.Fail(it) }
        rescueMayBeOn = false
        return Out.Done
    }

    private suspend fun stepUnlock(line: RLine): Out {
        if (encrypted != true) return Out.Skip("The disk is not encrypted")
        line.note = "Waiting for the server to ask for its disk password"
        val pw = diskPw
        if (pw == null) {
            phase = RPhase.NEEDS_DISK_PASSWORD
            message = "Type the disk password to start ${w.serverName}."
            line.note = "Waiting for the disk password"
            return Out.Wait()
        }
        return when (w.unlockDisk(pw)) {
            UnlockResult.OK -> Out.Done
            UnlockResult.WRONG -> {
                wrongPassword = true
                diskPw = null
                phase = RPhase.NEEDS_DISK_PASSWORD
                message = "That disk password was not accepted at start. Type it again."
                line.note = "Waiting for the disk password"
                Out.Wait()
            }
            UnlockResult.FAILED -> Out.Fail("The disk did not unlock. Open the server's page and use Unlock; rescue mode is already off.")
        }
    }

    private suspend fun stepVerify(line: RLine): Out {
        line.note = "Waiting for SSH to answer"
        if (!w.sshBack()) {
            return Out.Fail("${w.serverName} did not come back on SSH in time. Look at its console or panel.")
        }
        if (!w.sshLogin()) {
            return Out.Fail("${w.serverName} is back, but this device's key is not accepted on it. " +
                "Run Recover this server again with the SSH key ticked.")
        }
        // A silent WebUI does not fail the step; SSH is the test.
        line.note = if (w.webAnswers()) "SSH and the WebUI answer" else "SSH works. The WebUI did not answer yet"
        return Out.Done
    }

    private suspend fun stepWebui(line: RLine): Out {
        w.resetWebui()?.let { return Out.Fail(it) }
        line.note = "Kept in LibreVault"
        summary.add("A new WebUI sign-in is kept in LibreVault.")
        return Out.Done
    }

    companion object {
        /**
         * Encodes the UTF-8 bytes; for example "ab" becomes "YWI=".
         */
        fun b64(text: String): String = Base64.getEncoder().encodeToString(text.encodeToByteArray())
    }
}
