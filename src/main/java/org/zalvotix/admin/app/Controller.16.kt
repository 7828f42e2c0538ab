package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser

/**
 * Holds each server's check results in observable maps keyed by server id; pollStatus is what
 * writes them, after signing in and running one SSH status call.
 */
class Controller(
    private val platform: Platform,
    private val backIn: GetBackInHub,
) {
    /**
     * The next parse is given the previous entry's lp and updates. A failed or unparsable poll
     * leaves the old entry in place.
     */
    val status = mutableStateMapOf<String, ServerStatus>()
    /**
     * Set on every path that gets past the pause and gate checks. Polls that return before that
     * leave the earlier value.
     */
    val sshMode = mutableStateMapOf<String, SshMode>()
    /**
     * Written only for HOSTKEY outcomes. It is true when ssh's error text says the identification
     * has changed, and it stays as set until the next HOSTKEY outcome.
     */
    val hostKeyChanged = mutableStateMapOf<String, Boolean>()
    /**
     * Extended only after a successful parse, with Busy.keep deciding which samples stay.
     */
    val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()
    /**
     * Text for the status line. It is removed on a successful parse and quoted in the log when a
     * gate blocks a poll.
     */
    val sshNote = mutableStateMapOf<String, String>()

    /** True when the saved key is waiting on LibreVault, so the status line can say
     *  so rather than ask to unlock the key. */
    val keyWaitsVault = mutableStateMapOf<String, Boolean>()

    /**
     * One gate per server, made on first use. stop() blocks even forced polls, while transient()
     * makes canPoll wait.
     */
    private val gates = HashMap<String, PollGate>()
    /**
     * Written only after a full check parses, so a failed full check is tried again on the next
     * poll that isn't lightOnly.
     */
    private val lastFull = HashMap<String, Long>() // epoch ms of the last full check
    private var busy = false
    /**
     * The default of -120000 makes the first read pass the 20-second test: for example 5000 -
     * (-120000) = 125000, which is at least 20000.
     */
    private val keyLoadAt = HashMap<String, Long>()
    /**
     * Holds platform.now() plus 25 seconds after a refusal or a remote close. Unforced polls
     * before then return false without touching the gate.
     */
    private val sshPausedUntil = HashMap<String, Long>()
    /**
     * HashSet.add returns false for a server already in the set, so a stopped gate is reset at
     * most once per server for this Controller.
     */
    private val deviceTried = HashSet<String>()

    /** Refreshes this server's status over SSH when its poll is due (or forced). A full
     *  check runs when forced or at most every 30 minutes, never when lightOnly.
     *  Returns true when SSH was actually attempted. */
    suspend fun pollStatus(s: Server, force: Boolean, lightOnly: Boolean): Boolean {
        // With checks off, nothing is logged and no state changes.
        if (!settings.statusChecks) return false
        val gate = gates.getOrPut(s.id) { PollGate() }
        val now = platform.now()
        // Servers with a read-only key never use this device's own identity.
        val own = if (s.readOnlyKey) null else deviceIdentity(s)
        // No own identity now, but the server is enrolled and the own key is marked refused. The
        // reset below treats this like having a key.
        val rested = own == null && !s.readOnlyKey && enroll.enrolledOn(s) && enroll.ownKeyRefused(s)
        // A stopped gate gets one fresh try per server once this device has its own key.
        if (gate.stopped && (own != null || rested) && deviceTried.add(s.id)) gate.reset()

        // The server is pausing logins from here; only a forced check tries anyway.
        if (!force && now < (sshPausedUntil[s.id] ?: 0L)) {
            platform.log("check ${s.name} ssh not tried: the server is pausing logins from here")
            return false
        }

        // A stopped gate blocks forced polls too; only the reset above reopens it.
        if (gate.stopped || (!force && !gate.canPoll(now))) {
            platform.log("check ${s.name} ssh not tried: ${if (gate.stopped) "stopped after a refusal" else "waiting after a failed try"} (${sshNote[s.id] ?: "no note"})")
            return false
        }

        val ro = s.readOnlyKey
        var ready = withContext(platform.io) { checkSignIn(s, ro) }
        // A locked saved key is read from LibreVault into the agent, at most once every 20 seconds.
        if (ready == SignIn.KEY_LOCKED && !ro && s.keyFp != null) {
            // For example, a read at 100000 and a poll at 115000 gives 15000, which is under
            // 20000, so no read is made.
            if (platform.now() - (keyLoadAt[s.id] ?: -120_000L) >= 20_000L) {
                keyLoadAt[s.id] = platform.now()
                val loaded = withContext(platform.io) { loadSavedKey(s) }
                platform.log("check ${s.name} the saved key was ${if (loaded) "read from LibreVault and put in the agent" else "not readable from LibreVault yet"}")
                if (loaded) ready = withContext(platform.io) { retrySignIn(s, ro) }
            }
        }
        // This return leaves the gate untouched, so the next poll checks sign-in again.
        if (ready != SignIn.OK) {
            platform.log("check ${s.name} ssh not tried: sign-in says $ready")
            // Whether the key is waiting on LibreVault rather than on the person.
            val filed = if (ro || s.keyFp == null || platform.serverSecrets !is LibreVaultSecrets) {
                false
            } else if (secrets.status != SecretsStatus.AVAILABLE || vaultApprovalWaiting) {
                // LibreVault isn't available yet or an approval is still pending.
                true
            } else {
                // LibreVault is asked only when secrets are available and no approval is pending.
                // The key counts as waiting only if the answer is UNREADABLE.
                withContext(platform.io) { waitForVault(s) } == EnrollHub.KeptKey.UNREADABLE
            }
            if (filed) keyWaitsVault[s.id] = true else keyWaitsVault.remove(s.id)
            sshMode[s.id] = SshMode.KEY_LOCKED
            sshNote[s.id] = if (filed) {
                "Waiting for LibreVault to give ${Brand.name} the key for ${s.name}."
            } else if (platform.device.canTerminal) {
                "Unlock your SSH key"
            } else {
                "This phone can't read its SSH key"
            }
            return false
        }
        // Sign-in succeeded, so an earlier LibreVault wait no longer applies.
        keyWaitsVault.remove(s.id)

        // A missing entry reads as 0, so the first poll that isn't lightOnly is full. With a full
        // check 10 minutes ago and no force, only the light command runs.
        val needFull = !lightOnly &&
            (force || now - (lastFull[s.id] ?: 0L) >= 30 * 60 * 1000)
        // Read-only servers run libreadmin-status; the others run sh -s. Both get " full" appended
        // for a full check.
        val base = if (ro) "libreadmin-status" else "sh -s"
        val cmd = if (needFull) "$base full" else base
        val t0 = platform.now()
        var r = withContext(platform.io) { readStatus(own, ro, s, cmd, needFull) }
        // This device's own key was refused: note it and fall back to the usual login.
        if (own != null && Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH) {
            platform.log("check ${s.name} ssh: this device's own key was refused, trying the usual login")
            enroll.noteOwnKeyRefused(s)
            r = withContext(platform.io) { readStatusWithLogin(s, cmd, ro, needFull) }
        }
        // The usual login was refused while the own key is marked refused: try the own
        // key again and drop the refusal if it works.
        if (own == null && Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH &&
            enroll.enrolledOn(s) && enroll.ownKeyRefused(s)
        ) {
            // Null or Login means there is no separate device identity, so nothing is retried. The
            // retry replaces r only when it comes back OK; otherwise the refusal stands.
            val who = enroll.deviceWhoPublic()
            if (who != null && who != SshWho.Login) {
                val retry = withContext(platform.io) { readStatusAgain(who, s, cmd, ro, needFull) }
                if (Ssh.classify(retry.exit, retry.err, retry.timedOut) == SshOutcome.OK) {
                    platform.log("check ${s.name} ssh: this device's own key works again")
                    enroll.forgetRefusal(s.id)
                    r = retry
                }
            }
        }
        // On a nonzero exit, the log line ends with the last stderr line, cut to 120 characters.
        platform.log("check ${s.name} ssh-call=${platform.now() - t0}ms exit=${r.exit}${if (r.timedOut) " timeout" else ""} full=$needFull${if (r.exit != 0) " err=${r.err.trim().lines().lastOrNull().orEmpty().take(120)}" else ""}")

        // Poll interval in ms, kept between 10 seconds and an hour.
        val effMs = settings.statusInterval.coerceIn(10, 3600) * 1000L
        val out = r.out
        val outcome = Ssh.classify(r.exit, r.err, r.timedOut)
        if (outcome != SshOutcome.OK) logSshError(s, outcome, r)
        // A transient failure where the server closed the connection right away.
        val closedByRemoteLogin = outcome == SshOutcome.TRANSIENT &&
            (r.err.lowercase().contains("closed by remote host") ||
                r.err.lowercase().contains("connection closed by"))
        // Read before the pause is renewed below, so it reflects a pause from an earlier poll. A
        // second remote close within those 25 seconds takes the quiet "Checking" path.
        val pausingLogins = now < (sshPausedUntil[s.id] ?: 0L)
        // Refusals and closed connections pause automatic logins for 25 seconds.
        if (outcome == SshOutcome.AUTH || closedByRemoteLogin)
            // Counts from after the SSH call, not from the start-of-poll now.
            sshPausedUntil[s.id] = platform.now() + 25_000
        // A server that is still joining may refuse or drop logins for now.
        if ((outcome == SshOutcome.AUTH || outcome == SshOutcome.TRANSIENT) && joinSettling(s)) {
            // While the server is joining, a refusal only delays the gate and never stops it, and
            // the poll still counts as attempted.
            gate.transient(now, effMs)
            sshMode[s.id] = SshMode.NOT_TRIED
            sshNote[s.id] = "Setting up…"
            return true
        }
        if (closedByRemoteLogin && pausingLogins) {
            gate.transient(now, effMs)
            sshMode[s.id] = SshMode.NOT_TRIED
            sshNote[s.id] = "Checking"
            return true
        }
        when (outcome) {
            SshOutcome.OK -> {
                // The previous lp and updates go to the parser together with the new output.
                val prev = status[s.id]?.lp
                val parsed = StatusParser.parse(out, prev, platform.now(), status[s.id]?.updates)
                // Unparsable output is treated like a transient failure: the gate waits and the
                // old status stays.
                if (parsed == null) {
                    gate.transient(now, effMs)
                    sshMode[s.id] = SshMode.ERROR
                    sshNote[s.id] = "The server's answer wasn't understood"
                } else {
                    status[s.id] = parsed
                    val a = parsed.apps
                    // Apps are upserted only when the parse included them.
                    if (a != null) upsertApps(s, a)
                    cpuHistory[s.id] = Busy.keep(
                        cpuHistory[s.id] ?: emptyList(),
                        Busy.sample(parsed, platform.now()),
                    )
                    // Uses the start-of-poll time, matching the needFull test.
                    if (needFull) lastFull[s.id] = now
                    gate.success()
                    sshMode[s.id] = SshMode.OK
                    sshNote.remove(s.id)
                }
            }
            SshOutcome.AUTH -> {
                // After a refusal, polling stays stopped until the one-time reset that follows
                // this device getting its own key.
                gate.stop()
                sshMode[s.id] = SshMode.AUTH_FAILED
                sshNote[s.id] = when {
                    ro -> "The server refused the read-only key"
                    backIn.awaitingFirstKey(s) -> "Connect LibreVault to finish setting up"
                    else -> "The server didn't accept your SSH login"
                }
            }
            SshOutcome.HOSTKEY -> {
                gate.stop()
                sshMode[s.id] = SshMode.HOSTKEY
                val em = r.err.lowercase()
                hostKeyChanged[s.id] = em.contains("identification has changed")
                sshNote[s.id] = when {
                    platform.device.canTerminal -> "The server's identity isn't known or has changed"
                    // Devices with a terminal always get the general message, whatever
                    // hostKeyChanged says.
                    hostKeyChanged[s.id] == true -> "The server's identity has CHANGED. Don't trust it until you know why."
                    else -> "This phone hasn't checked the server's identity yet"
                }
            }
            SshOutcome.TRANSIENT -> {
                gate.transient(now, effMs)
                sshMode[s.id] = SshMode.ERROR
                sshNote[s.id] = "No answer over SSH"
            }
        }
        // True means SSH was attempted, even when it failed.
        return true
    }
}
