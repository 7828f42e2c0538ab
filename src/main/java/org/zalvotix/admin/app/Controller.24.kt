/*
 * Drives the disk-password unlock of a server from an UnlockPanel, reporting every outcome through
 * the panel's phase and message. submitWith uses the typed password, the one LibreVault supplied
 * and LibreVault's state to decide between waiting on LibreVault, asking for a password, or
 * calling startUnlock. startUnlock keeps the secret in pendingSecret and launches a coroutine that
 * first makes sure an unlock key is usable (unlockServerFor) and then runs runUnlock. When the
 * panel reaches NEW_KEY, trustUnlockKey saves the shown key and restarts with the held secret,
 * while refuseUnlockKey wipes the secret.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(
    // ─── Infrastructure ──────────────────────────────────────────────────────
    private val platform: Platform,
    private val scope: CoroutineScope,
) {

    // ─── Unlock ──────────────────────────────────────────────────────────────
    // Retried once LibreVault is unlocked, until retryAfterUnlockAt.
    private var retryAfterUnlock: (() -> Unit)? = null

    /**
     * Set by submitWith to platform.now() plus 20_000.
     */
    private var retryAfterUnlockAt = 0L

    // The running unlock job.
    private var unlockJob: Job? = null

    // The disk password of an in-place unlock, held while a new unlock key
    // awaits the user's trust.
    internal var pendingSecret: CharArray? = null

    // Brings the app window to the front while LibreVault is asked for a key;
    // null when nothing registered it.
    private var bringToFront: (() -> Unit)? = null

    // Servers for which LibreVault was already asked to unlock.
    private val unlockVaultAsked = HashSet<String>()

    // Waits while LibreVault hands over the unlock key.
    var unlockKeyPollMs = 750L

    /**
     * Polling limit when no local ssh name can stand in; with a 750 poll the loop checks at waited
     * 0, 750, … 120000, so 161 times.
     */
    var unlockKeyPatienceMs = 120_000L

    /**
     * Shorter limit used once unlockFileAlias found an ssh name to fall back on: checks at 0 …
     * 12000, 17 times.
     */
    var unlockKeyGraceMs = 12_000L

    /**
     * The checks run in order: a pending vault approval, a locked vault, a saved unlock, then an
     * empty password. Each stops the call, so startUnlock runs only with a typed or saved
     * password.
     */
    private fun submitWith(s: Server, panel: UnlockPanel, typed: String, saved: String?) {
        platform.log("unlock ${s.name}: LibreVault answered (password=${saved != null}, status=${secrets.status})")
        if (typed.isEmpty() && saved == null && vaultApprovalWaiting) {
            panel.phase = UnlockPhase.FAILED
            panel.message = if (secrets.status == SecretsStatus.AVAILABLE)
                "Allow ${Brand.name} in LibreVault to continue."
            else
                "Unlock LibreVault to continue."
            // The retry resubmits with the same typed text, still empty here.
            waitForVaultApproval { submitUnlock(s, typed) }
            return
        }
        if (typed.isEmpty() && saved == null && secrets.status == SecretsStatus.LOCKED) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue."
            LibreVaultNeeded.unlockThen(this) { submitUnlock(s, typed) }
            return
        }
        if (typed.isEmpty() && saved == null && savedUnlock(s)) {
            platform.log("unlock ${s.name}: LibreVault gave no password, waiting for it to be unlocked")
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue. The saved password is used as soon as it is open."
            retryAfterUnlock = { submitUnlock(s, typed) }
            retryAfterUnlockAt = platform.now() + 20_000L
            // add returns false for a known id, so LibreVault is asked once per server until a
            // password gets through.
            if (unlockVaultAsked.add(s.id)) {
                LibreVaultNeeded.unlock(this)
            }
            return
        }
        if (typed.isEmpty() && saved == null) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Type the disk password first."
            return
        }
        // Clearing the id lets a later failure ask LibreVault again.
        unlockVaultAsked.remove(s.id)
        // A saved password wins over the typed one.
        startUnlock(s, panel, (saved ?: typed).toCharArray())
    }

    /**
     * Only acts on this server's panel while it shows NEW_KEY. Without a held secret or key lines
     * it falls back to asking for the password.
     */
    fun trustUnlockKey(s: Server) {
        val panel = unlockPanel?.takeIf { it.serverId == s.id && it.phase == UnlockPhase.NEW_KEY } ?: return
        val secret = pendingSecret
        if (secret != null && panel.keyLines.isNotBlank()) {
            try {
                // Trailing whitespace is trimmed and exactly one newline added, so appended
                // entries never run together.
                platform.local.appendPrivate(platform.launcher.knownHostsUnlockPath(), panel.keyLines.trimEnd() + "\n")
            } catch (e: Exception) {
                panel.phase = UnlockPhase.FAILED
                panel.message = "Couldn't save the server's key."
                // A failed save also drops the held password.
                wipePending()
                return
            }
            // The same array is passed, so startUnlock's identity check keeps it instead of wiping
            // it.
            startUnlock(s, panel, secret)
            return
        }
        panel.phase = UnlockPhase.ASK
        panel.message = "Type the password again."
    }

    fun refuseUnlockKey(s: Server) {
        wipePending()
        // The panel is reset only if it belongs to this server; the secret is wiped either way.
        unlockPanel?.takeIf { it.serverId == s.id }?.let {
            it.phase = UnlockPhase.ASK
            it.message = ""
        }
    }

    private fun startUnlock(s: Server, panel: UnlockPanel, secret: CharArray) {
        // Reference comparison: a different array wipes and replaces the held one, while the held
        // array coming back from trustUnlockKey survives.
        if (pendingSecret !== secret) {
            wipePending()
            pendingSecret = secret
        }
        panel.phase = UnlockPhase.CONNECTING
        panel.message = ""
        platform.log("unlock ${s.name}: starting")
        unlockJob = scope.launch {
            // A null target means unlockServerFor has already set the panel's message, or the
            // panel was closed.
            val target = unlockServerFor(s, panel) ?: return@launch
            runUnlock(target, panel, secret)
        }
    }

    /**
     * Without any key fingerprint the user's own SSH key is blamed; otherwise the server's.
     */
    internal fun unlockKeyRefusedText(s: Server): String =
        if (s.keyFp == null && s.unlockKeyFp == null)
            "The unlock address didn't accept your SSH key. Unlock your SSH key, then press Unlock again."
        else
            "The unlock address didn't accept ${s.name}'s key. " + LibreVaultNeeded.keyLine(secrets.status)

    private fun failUnlock(panel: UnlockPanel, text: String, phase: UnlockPhase = UnlockPhase.FAILED) {
        panel.phase = phase
        panel.message = text
    }

    // The ssh name whose identity file exists locally and points at the
    // server's unlock address, if any.
    internal fun unlockFileAlias(s: Server): String? {
        val u = s.unlock ?: return null
        val host = u.host?.takeIf { it.isNotBlank() } ?: return null
        val home = platform.local.home()
        // Example: identity file "~/.ssh/id" with home "/home/a" is checked as "/home/a/.ssh/id".
        // A missing port counts as 22.
        return hosts.firstOrNull { h ->
            h.hostName == host && (h.port ?: 22) == u.port &&
                h.identityFile?.let { f -> platform.local.exists(f.replaceFirst("~", home)) } == true
        }?.primary
    }

    // Returns the server to unlock with, or null once the panel shows why not.
    private suspend fun unlockServerFor(s: Server, panel: UnlockPanel): Server? {
        // Without a key fingerprint there is nothing to wait for.
        if (s.keyFp == null && s.unlockKeyFp == null) return s
        if (withContext(platform.io) { unlockKeyAvailable(s) }) return s
        val file = unlockFileAlias(s)
        platform.log("unlock ${s.name}: waiting for LibreVault to hand over its key")
        panel.phase = UnlockPhase.CONNECTING
        panel.message = "Waiting for you to allow it in LibreVault"
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        val limit = if (file != null) unlockKeyGraceMs else unlockKeyPatienceMs
        while (waited <= limit) {
            // Closing the panel ends the wait silently.
            if (panel.closed) return null
            if (withContext(platform.io) { unlockKeyAvailable(s) }) {
                panel.message = ""
                return s
            }
            delay(unlockKeyPollMs)
            waited += unlockKeyPollMs
        }
        panel.message = ""
        if (file != null) {
            platform.log("unlock ${s.name}: using the key of ssh name $file")
            // s.unlock is non-null here, since unlockFileAlias returns null without it.
            return s.copy(unlock = s.unlock!!.copy(file))
        }
        // Time ran out with no ssh name to fall back on, so the unlock fails.
        failUnlock(panel, LibreVaultNeeded.keyLine(secrets.status))
        return null
    }
}
