/*
 * Runs the server restart sequence and drives a RestartPanel through its phases while it goes.
 * Control first goes through readiness checks and an optional busy check. If LibreVault must be
 * unlocked first, it waits for that. It then sends the reboot and polls the server's reach until
 * it is back online, the wait runs out, or an unlock fails. The reach map, the expectedOffline set
 * and the unlock panel are shared with the rest of Controller. After every suspension the flow
 * checks panel.closed so that a closed panel ends it quietly.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(private val platform: Platform, private val pair: PairHub, private val ext: ExtHub) {

    /**
     * Every probe in restartFlow writes here and passes the same value to ext.noteReach, so both
     * always see the latest reading.
     */
    private val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()  // how far each one answered

    // Servers that were restarted on purpose, so going offline is expected.
    private val expectedOffline = hashSetOf<String>()

    /**
     * With these defaults the restart watch polls every 4 s for up to 900 000 ms. That is 226
     * probes, since waited runs from 0 through 900 000 inclusive. Vault time of up to 1 800 000 ms
     * (450 polls) is added on top.
     */
    private var restartPollMs = 4_000L
    private var restartWaitMs = 15 * 60_000L
    private var vaultPatienceMs = 30 * 60_000L
    /** How long a server may keep answering after the reboot was sent before we call it not restarted. */
    private var restartGraceMs = 2 * 60_000L
    private var busy = false
    /**
     * Called after the LibreVault unlock screen is opened from a job note. When it is null,
     * nothing is brought forward.
     */
    private var bringToFront: (() -> Unit)? = null

    /**
     * Restarts a server: checks for busy work, waits out a locked LibreVault, sends the reboot,
     * then watches the server go down and come back, offering disk unlock along the way.
     */
    private suspend fun restartFlow(s: Server, panel: RestartPanel, force: Boolean) {
        // Resets the panel so that nothing from an earlier attempt shows, and puts the progress at
        // step 0.
        panel.phase = RestartPhase.CHECKING
        panel.message = ""
        panel.busy = emptyList()
        panel.go(0)
        // Either readiness check can stop the flow. It returns without calling fail here, so any
        // message is left to those checks.
        if (!managedKeyReady(s, panel)) return
        if (!diskPasswordReady(s, panel)) return

        // A forced restart skips the busy check entirely and goes straight to the vault wait.
        if (!force) {
            val (r1, err) = withContext(platform.io) { busyCheck(s) }
            if (panel.closed) return
            if (err != null) {
                fail(panel, "It didn't restart. $err Nothing was changed on ${s.name}.")
                return
            }
            // A missing completion marker is treated as busy, not as idle. An unanswered check
            // therefore never lets a restart through.
            if (r1 == null || !r1.out.contains("LIBREADMIN_BUSY_DONE")) {
                panel.busy = listOf("!${Brand.name} couldn't check what ${s.name} is doing, so it can't tell whether a restart would interrupt anything")
                panel.phase = RestartPhase.BUSY
                platform.log("restart ${s.name}: busy check gave no answer (exit ${r1?.exit})")
                return
            }
            // Takes every "busy:" line, strips the prefix and drops empty or repeated entries. For
            // example, "busy: backup" twice and "busy:" once give the list ["backup"].
            val busy = r1.out.lines()
                .filter { it.startsWith("busy:") }
                .map { it.removePrefix("busy:").trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            if (busy.isNotEmpty()) {
                panel.busy = busy
                panel.phase = RestartPhase.BUSY
                platform.log("restart ${s.name}: waiting, busy: ${busy.joinToString("; ")}")
                return
            }
        }

        if (vaultFirst(s, panel)) {
            panel.phase = RestartPhase.WAITING_VAULT
            panel.vaultLocked = true
            platform.log("restart ${s.name}: LibreVault is locked, waiting for it before restarting")
            jobNote(s, "restart", "LibreVault is locked", "Unlock it and ${s.name} restarts by itself.", true,
                "Unlock LibreVault", {
                    openVaultUnlock()
                    bringToFront?.invoke()
                })
            var vaultWaited = 0L
            // vaultWaited is tested before each delay, so the real wait can run one poll past
            // vaultPatienceMs before fail is called.
            while (vaultFirst(s, panel)) {
                if (panel.closed) return
                if (vaultWaited > vaultPatienceMs) {
                    panel.vaultLocked = false
                    fail(panel, "LibreVault wasn't unlocked, so ${s.name} was not restarted.")
                    return
                }
                delay(restartPollMs)
                vaultWaited += restartPollMs
            }
            panel.vaultLocked = false
            if (panel.closed) return
            platform.log("restart ${s.name}: LibreVault answers, going on")
        }

        panel.phase = RestartPhase.SENDING
        panel.go(1)
        val (sent, err) = withContext(platform.io) { sendReboot(s) }
        if (panel.closed) return
        if (err != null) {
            fail(panel, "It didn't restart. $err Nothing was changed on ${s.name}.")
            return
        }
        // Stdout and stderr are joined and lowercased so that the sudo phrases match in any case.
        // A null result gives empty text and passes these checks.
        val text = ((sent?.out ?: "") + (sent?.err ?: "")).lowercase()
        if (text.contains("password is required") || text.contains("not in the sudoers") ||
            text.contains("sudo: command not found")) {
            fail(panel, "This login can't restart the server without a password. Use a root login, or allow `systemctl reboot` with sudo.")
            return
        }
        // Exit codes 0 and 255 both count as sent, as does a null result. For any other code the
        // panel shows the last non-blank stderr line, cut to 120 characters, or "exit N" if stderr
        // is blank.
        if (sent != null && sent.exit != 0 && sent.exit != 255) {
            val last = sent.err.lines().lastOrNull { it.isNotBlank() } ?: "exit ${sent.exit}"
            fail(panel, "The server refused to restart (${last.take(120)}).")
            return
        }
        // Recorded before the watch starts, so that the outage which follows is expected. It is
        // removed only on the successful return below.
        expectedOffline.add(s.id)
        platform.log("restart ${s.name}: reboot sent (exit ${sent?.exit})")
        panel.phase = RestartPhase.GOING_DOWN
        panel.go(2)

        var waited = 0L
        var wentDown = false
        var offeredUnlock = false
        var usedSaved = false
        var vaultWaited = 0L
        // The loop ends by returning on success or failure, or by running out of waited time,
        // which leads to the final fail.
        while (waited <= restartWaitMs) {
            if (panel.closed) return
            val r = withContext(platform.io) { probe(s) }
            reach[s.id] = r
            ext.noteReach(s.id, r)
            // Any reading other than ONLINE or CHECKING counts as having gone down. Only the first
            // one is logged.
            if (r != Reach.ONLINE && r != Reach.CHECKING && !wentDown) {
                wentDown = true
                platform.log("restart ${s.name}: went down after ${waited / 1000} s")
            }
            // An unlock failure ends the restart only after this flow has offered the unlock, and
            // only when the message is not about LibreVault. Vault problems are handled further
            // down instead.
            unlockPanel?.takeIf { it.serverId == s.id && offeredUnlock }?.let { u ->
                if ((u.phase == UnlockPhase.WRONG || u.phase == UnlockPhase.FAILED || u.phase == UnlockPhase.CHANGED_KEY) &&
                    !LibreVaultNeeded.isVaultLine(u.message)) {
                    fail(panel, u.message.ifBlank { "The disk wasn't unlocked." })
                    return
                }
            }
            // ONLINE counts as back only after a down reading. Otherwise the server answering
            // straight after the reboot would look like success.
            if (r == Reach.ONLINE && wentDown) {
                panel.phase = RestartPhase.ONLINE
                panel.finish()
                expectedOffline.remove(s.id)
                platform.log("restart ${s.name}: back online after ${waited / 1000} s")
                jobNote(s, "restart", "${s.name} is back online", "", false)
                checkOne(s)
                return
            }
            // Reached only when the server never went down. With 4 s polls and 120 000 ms of
            // grace, this fails on the poll where waited reaches 120 000.
            if (r == Reach.ONLINE && waited >= restartGraceMs) {
                fail(panel, "${s.name} is still answering, so it doesn't look like it restarted.")
                return
            }
            if (r == Reach.WAITING_UNLOCK && s.unlock != null) {
                panel.phase = RestartPhase.WAITING_UNLOCK
                panel.go(panel.unlockStep)
                // The first WAITING_UNLOCK reading picks the route once. It uses the saved
                // password when canOneTapUnlock allows, and otherwise opens the unlock panel.
                if (!offeredUnlock) {
                    offeredUnlock = true
                    val saved = canOneTapUnlock(s)
                    panel.relabelUnlock(if (saved) "Unlocking with your saved disk password" else "Waiting for its disk password")
                    platform.log("restart ${s.name}: waiting for its disk password (${if (saved) "using the saved one" else "asking"})")
                    if (saved) {
                        usedSaved = true
                        jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
                        oneTapUnlock(s, false)
                    } else {
                        openUnlock(s)
                        // The panel is told whether the password can be remembered, based on
                        // secretsAvailable at that moment.
                        unlockPanel?.takeIf { it.serverId == s.id }?.let { it.remember = secretsAvailable }
                        if (secrets.status == SecretsStatus.LOCKED) {
                            panel.vaultLocked = true
                            panel.relabelUnlock("Waiting for LibreVault to be unlocked")
                            jobNote(s, "restart", "LibreVault is locked", "Unlock it and ${s.name} carries on by itself.", true,
                                "Unlock LibreVault", {
                                    openVaultUnlock()
                                    bringToFront?.invoke()
                                })
                        } else {
                            jobNote(s, "restart", "${s.name} is waiting to be unlocked", "Open it and type the disk password.", true,
                                "Unlock", {
                                    focus(s.id)
                                    openUnlock(s)
                                })
                        }
                    }
                } else if (!usedSaved && secrets.status == SecretsStatus.AVAILABLE &&
                    unlockPanel?.takeIf { it.serverId == s.id }?.let { !it.canSubmit } != true &&
                    canOneTapUnlock(s)) {
                    // The vault came back while we waited: use the saved disk password after all.
                    usedSaved = true
                    panel.vaultLocked = false
                    panel.relabelUnlock("Unlocking with your saved disk password")
                    platform.log("restart ${s.name}: LibreVault answers, using the saved disk password")
                    // A vault-related message on the unlock panel is cleared back to ASK so that
                    // it stops showing the stale vault prompt.
                    unlockPanel?.takeIf { it.serverId == s.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                        it.phase = UnlockPhase.ASK
                        it.message = ""
                    }
                    jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
                    oneTapUnlock(s, false)
                } else if (panel.vaultLocked && secrets.status != SecretsStatus.LOCKED) {
                    panel.vaultLocked = false
                    panel.relabelUnlock("Waiting for its disk password")
                    unlockPanel?.takeIf { it.serverId == s.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                        it.phase = UnlockPhase.ASK
                        it.message = ""
                    }
                    jobNote(s, "restart", "${s.name} is waiting to be unlocked", "Open it and type the disk password.", true,
                        "Unlock", {
                            focus(s.id)
                            openUnlock(s)
                        })
                }
            } else if (wentDown && panel.phase != RestartPhase.WAITING_UNLOCK) {
                panel.phase = RestartPhase.STARTING
                panel.go(3)
            }
            // Time spent waiting on a locked vault does not count against the restart itself.
            if (panel.vaultLocked && vaultWaited < vaultPatienceMs) {
                delay(restartPollMs)
                vaultWaited += restartPollMs
            } else {
                delay(restartPollMs)
                waited += restartPollMs
            }
        }
        // This is reached after restartWaitMs of non-vault polling with no success or failure.
        fail(panel, "${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
    }
}
