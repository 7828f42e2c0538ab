/*
 * Tracks what each server's checks last found and decides when those findings can be shown as
 * settled, holding checks back while LibreVault is locked. noteFacts turns a server's reach, SSH
 * mode and secrets status into a signature and counts how many passes in a row repeat it.
 * factsConfirmed reads that count together with the vault state to decide trust. The vault helpers
 * read secretsRev so Compose callers recompute when the secrets change. forgetFacts clears every
 * per-server map together.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.vpn.VpnDevice

class Controller(
    private val platform: Platform,
) {
    /** Which first-run screen is up; [NONE] when the intro is not showing. */
    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    private lateinit var devices: DevicesHub
    private val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()
    private val sshMode: SnapshotStateMap<String, SshMode> = mutableStateMapOf()
    private var demo = false

    /**
     * A device stays hidden once leaveAlone has stored the key "device:" plus its id.
     */
    fun unlinkedDevices(): List<VpnDevice> =
        devices.unlinked().filter { !settings.leftAlone.contains("device:" + it.id) }

    fun unlinkedCount(): Int = unlinkedDomains().size + unlinkedCosts().size + unlinkedDevices().size

    /**
     * Adding a key that is already stored does nothing, so the list holds no duplicates.
     */
    fun leaveAlone(key: String) {
        if (!settings.leftAlone.contains(key)) {
            updateSettings(settings.copy(leftAlone = settings.leftAlone + key))
        }
    }

    fun testNotification() {
        platform.notifier.notify(Brand.name, "Notifications are working.")
    }

    /**
     * Returns null only when the Bitwarden agent is chosen but no socket is found; any other agent
     * gives an empty map.
     */
    internal fun agentEnvQuiet(): Map<String, String>? = if (settings.sshAgent == "bitwarden") platform.launcher.bitwardenSocket()?.let { mapOf("SSH_AUTH_SOCK" to it) } else emptyMap()

    private val lastFull = HashMap<String, Long>()
    private val factSig = HashMap<String, String>()
    private val factRuns: SnapshotStateMap<String, Int> = mutableStateMapOf()
    val lastGoodAt: SnapshotStateMap<String, Long> = mutableStateMapOf()

    fun factRunsOf(id: String): Int = factRuns[id] ?: 0
    internal fun fullNext(id: String) { lastFull[id] = 0L }
    internal fun forgetFacts(id: String) {
        // Clears every per-server entry, so a server seen again starts from zero runs and no last
        // good time.
        lastFull.remove(id); factSig.remove(id); factRuns.remove(id); lastGoodAt.remove(id)
        reach.remove(id); sshMode.remove(id)
    }

    /**
     * Counts how many passes in a row saw the same reach, SSH mode and secrets status for [s].
     */
    internal fun noteFacts(s: Server) {
        // For example, "ONLINE|OK|" followed by the secrets status; any change in one of the three
        // parts starts a new streak.
        val sig = "${reach[s.id]}|${sshMode[s.id]}|${platform.serverSecrets.status}"
        // The same signature on three passes gives 3 runs; a different one resets the count to 1.
        if (factSig[s.id] == sig) factRuns[s.id] = (factRuns[s.id] ?: 0) + 1
        else { factSig[s.id] = sig; factRuns[s.id] = 1 }
        // Confirmed and online: remember this moment as the last good check.
        if (factsConfirmed(s) && reach[s.id] == Reach.ONLINE) lastGoodAt[s.id] = platform.now()
    }

    var lockedStartSkipped by mutableStateOf(false)

    var vaultEverOpen by mutableStateOf(false)

    /** True while checks wait for LibreVault: never answered, firmly locked, or still opening. */
    fun vaultPaused(): Boolean {
        // With gating off or in demo mode, checks never wait for the vault.
        if (!gating || demo) return false
        // Read so callers observing state recompute when the secrets change.
        secretsRev
        // Secrets that do not come from LibreVault never pause checks.
        val vs = platform.serverSecrets as? LibreVaultSecrets ?: return false
        return !vs.everAnswered || vs.lockedFirm || vs.openingHold
    }

    fun vaultOpening(): Boolean {
        if (!gating || demo) return false
        secretsRev
        val vs = platform.serverSecrets as? LibreVaultSecrets ?: return false
        // Opening is one case of being paused: the vault has answered and is not firmly locked,
        // but is still holding.
        return vs.everAnswered && !vs.lockedFirm && vs.openingHold
    }

    fun vaultPausedLine(): String =
        if (vaultOpening()) "Checks start when LibreVault has opened your vaults"
        else "Checks are paused until LibreVault is unlocked"

    fun vaultLocked(): Boolean {
        if (!gating || demo) return false
        secretsRev
        return (platform.serverSecrets as? LibreVaultSecrets)?.lockedFirm ?: false
    }

    /**
     * The full-screen lock prompt shows only before the vault has ever opened, unless it was
     * skipped, and never over the intro or the terms gate.
     */
    val vaultStartScreen get() = vaultLocked() && !vaultEverOpen && !lockedStartSkipped &&
        introStage == IntroStage.NONE && !termsGate

    @Volatile internal var wakeChecks = false

    @Volatile internal var gating = false

    /**
     * Once the vault has opened or the start screen was skipped, a later lock shows as a bar
     * instead.
     */
    val vaultBar get() = vaultLocked() && (
        vaultEverOpen || lockedStartSkipped)

    /** Whether the facts shown for [s] have been seen often enough to be trusted. */
    fun factsConfirmed(s: Server): Boolean {
        if (!gating) return true
        if (vaultPaused()) return false
        if (health.doc(s)?.quiet?.updating == true) return false
        val r = reach[s.id] ?: return false
        if (r == Reach.CHECKING) return false
        val runs = factRuns[s.id] ?: 0
        if (runs < 1) return false
        // A reachable server with SSH needs an SSH mode: OK is trusted after 1 run, any other mode
        // only after 2.
        if (r != Reach.UNREACHABLE && r != Reach.WAITING_UNLOCK && hasSsh(s)) {
            val m = sshMode[s.id] ?: return false
            return m == SshMode.OK || runs >= 2
        }
        return true
    }
}
