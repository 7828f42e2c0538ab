package org.zalvotix.admin.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.server.EncryptSummary
import org.zalvotix.admin.unlock.UnlockPhase

class Wizard(private val controller: Controller) {
    companion object

    /** How often to check on the server, in milliseconds. */
    private var pollMs = 500L

    /** The disk-encryption password for the unlock run. */
    private var diskPw: CharArray? = null

    /** The encryption step running in the background. */
    private var encJob: Job? = null

    /**
     * Switch the server back to its disk, wait for its unlock prompt and unlock it with [pw].
     * Without a password the unlock panel is opened and left for the user to type in.
     */
    internal suspend fun backToDiskAndUnlock(
        sv: Server,
        sum: EncryptSummary,
        pw: CharArray?,
        helper: Helper?,
        showWizard: Boolean,
        onlyIfRescue: Boolean = false,
        onHelperDone: () -> Unit = {},
    ): Boolean {
        val hp = host
        // With onlyIfRescue, the server may already be on its way back to disk; then
        // the switch below is skipped.
        var moved = false
        if (onlyIfRescue) {
            // If promptUp reports true, the switch back to disk and the deletion of the rescue
            // entry are both skipped.
            moved = withContext(p.io) { promptUp(sum) }
        }
        if (!moved) {
            try {
                withContext(p.io) { switchBackToDisk(helper, hp, onHelperDone) }
            } catch (_: Exception) {
                failEnc("Encrypted, but ${hp.name} would not switch the server back to its disk. Do that in the ${hp.name} panel, then unlock it from its page.")
                return false
            }
            // Back on its disk, the stored rescue entry is no longer needed.
            p.local.delete(knownRescue)
        }
        enc(5)
        if (!waitPort(sum.ip, sum.unlockPort, true)) {
            failEnc("Encrypted, but the server did not come back asking for its password. Look at its console.")
            return false
        }
        // pin returns null when the printed fingerprints match, and the run continues. Any fault
        // ends it. With no printed fingerprints the check is skipped.
        sum.unlockFingerprints.takeIf { it.isNotEmpty() }?.let { printed ->
            val fault = pin(sum.ip, sum.unlockPort, printed, SshAt.UNLOCK) ?: return@let null
            failEnc(fault)
            return false
        }
        enc(6)
        // The server is looked up again by id, because the list may have changed during the long
        // waits above.
        val fresh = controller.servers.firstOrNull { it.id == sv.id }
        if (fresh == null) { failEnc("The server was removed."); return false }
        if (showWizard) controller.screen = Screen.Wizard
        controller.openUnlock(fresh)
        // Without a password this still returns true, with the phase left at NEEDS_INPUT rather
        // than DONE.
        if (pw == null) {
            controller.unlockPanel?.takeIf { it.serverId == fresh.id }
                ?.setRemember(controller.secretsAvailable)
            encPhase = Phase.NEEDS_INPUT
            encMessage = "typed"
            return true
        }
        controller.submitUnlockChars(fresh, pw)
        if (!waitUnlocked(fresh)) {
            failEnc("The disk did not unlock. Open the server's page and use Unlock.")
            return false
        }
        sum.sshFingerprints.takeIf { it.isNotEmpty() }?.let { printed ->
            val fault = pin(sum.ip, sum.sshPort, printed, SshAt.MAIN) ?: return@let null
            failEnc(fault)
            return false
        }
        controller.forgetExpectedOffline(sv.id)
        controller.check(fresh)
        // Setting encAt to the step count marks every encryption step as complete.
        encAt = encryptSteps.size
        encPhase = Phase.DONE
        encMessage = "The disk is encrypted and unlocked."
        controller.markMade(sv.id, "encrypt")
        checkpoint(WStep.INSTALL)
        // End the provider session; a failure here is ignored.
        runCatching { hp.endSession() }
        return true
    }

    /** Start the background work to unlock a server after its disk-encryption boot. */
    internal fun startUnlockAfterScript(
        sv: Server,
        sum: EncryptSummary,
        pw: String?,
    ) {
        // A second start while a run is in progress is ignored, so only one encJob runs at a time.
        if (encPhase == Phase.RUNNING) return
        diskPw = pw?.toCharArray()
        encPhase = Phase.RUNNING
        // Progress resumes at step 4; backToDiskAndUnlock advances it to 5 and 6, and finally to
        // the last step.
        encAt = 4
        encMessage = ""
        encJob = controller.scope.launch { unlockAfterScript(sv, sum) }
    }

    /**
     * Wait up to four minutes for a server to report Unlocked.
     *
     * When the unlock panel shows this server, its phase decides the result. Otherwise the
     * server's reachability decides it at once.
     */
    private suspend fun waitUnlocked(s: Server): Boolean {
        var elapsed = 0L
        while (true) {
            if (elapsed > 240_000L) return false
            val panel = controller.unlockPanel
            if (panel != null && panel.serverId == s.id) {
                when (panel.phase) {
                    UnlockPhase.ONLINE -> return true
                    // A wrong password or a changed host key ends the wait.
                    UnlockPhase.WRONG,
                    UnlockPhase.FAILED,
                    UnlockPhase.CHANGED_KEY,
                    UnlockPhase.NEW_KEY,
                    -> return false
                    else -> {}
                }
            } else {
                // Without a panel for this server, go by its reachability.
                return controller.reach[s.id] == Reach.ONLINE
            }
            // The wait is capped at 500 ms and floored at 1 ms, so a zero or negative pollMs
            // cannot busy-loop. At 500 ms the 240,000 ms limit allows about 480 checks.
            val step = minOf(pollMs, 500L).coerceAtLeast(1L)
            delay(step)
            elapsed += minOf(pollMs, 500L).coerceAtLeast(1L)
        }
    }
}
