package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.WizardResume
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.provider.RescueLogin

/** The setup wizard's state machine */
class Wizard(internal val c: Controller) {

    companion object

    /** Poll interval and default time limit for [waitPort], in milliseconds */
    private var pollMs: Long
    private var waitMs: Long

    private val runtime get() = p.local.runtimeDir()

    /** Known-hosts file for the rescue system */
    private val knownRescue get() = "$runtime/rescue_known_hosts"

    /** Running encryption job and the keep-alive hold that shows its step */
    private var encJob: Job? = null
    internal var hold: KeepAlive.Hold? = null

    /**
     * Secrets held only for the encryption step, wiped by [wipeSecrets].
     */
    internal var diskPw: CharArray? = null
    private var rescueSupplied: RescueLogin? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null

    fun continueToEncrypt() {
        step = WStep.ENCRYPT
        encPhase = Phase.IDLE
        encAt = 0
        encMessage = ""
    }

    /** Zeroes and drops the disk and rescue passwords */
    private fun wipeSecrets() {
        rescueSupplied?.password?.fill('\u0000')
        rescueSupplied = null
        diskPw?.fill('\u0000')
        diskPw = null
        // Only a completed deferred holds a password to zero. runCatching covers a deferred that
        // completed by cancellation or failure, where getCompleted throws.
        rescuePw?.takeIf { it.isCompleted }?.runCatching { getCompleted()?.fill('\u0000') }
        rescuePw = null
    }

    /** Resume migration after rescue password typed */
    fun submitRescuePassword(pw: CharArray) {
        // With no encryption waiting, the password is ignored. A second submission is dropped
        // because complete has no effect once completed.
        val waiting = rescuePw ?: return
        wantsRescuePassword = false
        waiting.complete(pw)
    }

    fun cancelEncrypt() {
        encJob?.cancel()
        wipeSecrets()
        encPhase = Phase.IDLE
        wantsRescuePassword = false
        encMessage = "Stopped."
    }

    /** Marks the encryption as failed and shows [text] */
    private fun failEnc(text: String) {
        encPhase = Phase.FAILED
        encMessage = text
        wipeSecrets()
        wantsRescuePassword = false
    }

    fun startEncrypt(password: String, again: String, opts: EncryptOpts? = null) {
        val s = server ?: return
        val ip = remote?.ip ?: s.host.takeIf { it.isNotBlank() } ?: run {
            encMessage = host.name + " has not given this server an address yet."
            return
        }
        val k = key ?: run {
            encMessage = "Pick the SSH key that will log in to the new server."
            return
        }
        if (password != again) {
            encMessage = "The two passwords are not the same."
            return
        }
        if (PasswordStrength.of(password) == PasswordStrength.Strength.TOO_SHORT) {
            encMessage = PasswordStrength.Strength.TOO_SHORT.words
            return
        }
        if (!c.ssh.canDrive) {
            encMessage = "This needs the built-in terminal, which isn't available on this computer."
            return
        }
        // Already running or waiting for the rescue password
        if (encPhase == Phase.RUNNING || encPhase == Phase.NEEDS_INPUT) return
        // Kept as a CharArray so it can be zeroed later, which a String cannot be.
        diskPw = password.toCharArray()
        // A fresh deferred for each run, so a rescue password from an earlier run is never reused.
        rescuePw = CompletableDeferred()
        encPhase = Phase.RUNNING
        encAt = 0
        encMessage = ""
        scriptNote = null
        // Saved before the job starts so an interrupted encryption can be offered for resuming.
        checkpoint(WStep.ENCRYPT)
        // A failure here must not stop the encryption from starting.
        runCatching { c.installer.safety.started(s.id) }
        encJob = c.scope.launch { runEncrypt(s, ip, k, opts) }
    }

    /** Moves to encryption step [n] and shows its label on the keep-alive hold */
    private fun enc(n: Int) {
        encAt = n
        // Step numbers past the end of the list show "Finishing".
        hold?.update(encryptSteps.getOrElse(n) { "Finishing" })
    }

    /** Checkpoint current step so worker that deploys os can be resumed later */
    private fun checkpoint(at: WStep) {
        val id = serverId ?: return
        c.updateSettings(c.settings.copy(wizardResume = WizardResume(id, remoteId, at.name, p.now())))
    }

    /** Erase resume point. Leave other settings untouched. */
    private fun clearCheckpoint() {
        // Skips rewriting settings when there is nothing to clear.
        if (c.settings.wizardResume == null) return
        c.updateSettings(c.settings.copy(wizardResume = null))
    }

    /**
     * The saved resume point, unless its server is being moved, is no longer listed,
     * or a wizard step is running.
     */
    val interrupted: WizardResume?
        get() {
            val resume = c.settings.wizardResume ?: return null
            // A rented server that is being moved is not offered for resuming
            val onMove = c.serverMove.moves.any { it.rented && it.bId == resume.serverId }
            if (onMove) return null
            // The server must still be known
            if (c.servers.none { it.id == resume.serverId }) return null
            // While a step runs, the saved point belongs to that run and is not offered.
            val busy = reinstallPhase == Phase.RUNNING || encPhase == Phase.RUNNING ||
                encPhase == Phase.NEEDS_INPUT || installPhase == Phase.RUNNING
            return if (busy) null else resume
        }

    /** Name of the server the resume point is about, or "" if it is gone. */
    fun interruptedName(): String {
        val id = interrupted?.serverId ?: return ""
        return c.servers.find { it.id == id }?.name ?: ""
    }

    /** Human phrase for step the setup stopped on */
    fun interruptedStep(): String = when (interrupted?.step) {
        "REINSTALL" -> "the reinstall"
        "ENCRYPT" -> "the disk encryption"
        "INSTALL" -> "the ZalvoTix install"
        else -> "the setup"
    }

    /**
     * Picks an interrupted setup back up: an encryption whose server has unlock details
     * continues in the background, anything else reopens the wizard at its step.
     */
    fun resume() {
        val resume = interrupted ?: return
        val server = c.servers.find { it.id == resume.serverId } ?: return
        val box = server.unlock
        if (resume.step == WStep.ENCRYPT.name && box != null) {
            c.scope.launch { resumeEncrypt(server, resume, box) }
        } else {
            resumeAt(resume, server)
        }
    }

    /** Loads the interrupted resume point into the wizard and opens it */
    private fun resumeAt(resume: WizardResume, server: Server) {
        serverId = server.id
        serverName = server.name
        remoteId = resume.remoteId ?: server.provider.serviceName
        wasBought = true
        buying = false
        encPhase = Phase.IDLE
        reinstallPhase = Phase.IDLE
        installPhase = Phase.IDLE
        encAt = 0
        installAt = 0
        encMessage = ""
        loadKeys()
        // A saved step name that no longer matches a WStep falls back to REINSTALL.
        step = runCatching { WStep.valueOf(resume.step) }.getOrDefault(WStep.REINSTALL)
        c.installer.resume(step.name)
        // Point the installer at the server's host when it is known
        c.installer.provider = c.hostOf(server)?.id ?: c.installer.provider
        // Load the provider's server list if it has not been fetched yet
        if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
        c.screen = Screen.Wizard
    }

    /** Forget its resume point manually. */
    fun dismissInterrupted() {
        clearCheckpoint()
    }

    /**
     * Returns true as soon as the port's state matches [open]: waits for it to accept connections
     * when true, or to stop accepting when false.
     */
    internal suspend fun waitPort(ip: String, port: Int, open: Boolean, maxMs: Long = waitMs): Boolean {
        var elapsed = 0L
        while (elapsed <= maxMs) {
            // The probe runs on the io dispatcher so a blocking connect does not hold up the
            // caller's thread.
            if (withContext(p.io) { probePort(ip, port) } == open) return true
            delay(pollMs)
            // Counting at least 1 ms per round keeps the loop finite even when pollMs is 0. Only
            // the delays are counted, not probe time, so the real wait can run past maxMs. With
            // pollMs 500 and maxMs 2000 the port is probed at 0, 500, 1000, 1500 and 2000, five
            // times in all.
            elapsed += pollMs.coerceAtLeast(1)
        }
        return false
    }
}
