/*
 * Drives a server admin screen. It builds SSH command lines for terminal tabs, closes tabs, runs
 * one remote command as the login and words the outcome, and turns quick-action confirmations into
 * restarts. The ask methods only set quickDialog. confirmRestart clears it and calls startRestart,
 * which replaces restartPanel and launches runRestart on the scope. fail and closeRestart end a
 * restart and remove the server from expectedOffline. jobNote carries every restart notice and
 * honours the notification settings and pause.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val keys: ManagedKeys,
) {
    /**
     * Server ids, which fail and closeRestart remove once a restart ends.
     */
    private val expectedOffline = HashSet<String>()
    private val terminalTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    companion object {
        /** Whether a response body looks like a ZalvoTix JSON document. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Input that isn't JSON, or JSON that isn't an object such as "[1]", throws here and
            // gives false; {"accent":"x"} gives true.
            val o = Json.parseToJsonElement(body).jsonObject
            o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
        } catch (_: Exception) { false }
    }

    /**
     * The SSH command line for a terminal tab. When a key is known for the
     * server, only that key is offered.
     */
    internal fun terminalSsh(s: Server): List<String> {
        // A key pinned by LoginKeyFinder comes first; sshReady is used only when none is pinned.
        val base = LoginKeyFinder(this).pinned(s) ?: sshReady(s)
        val argv = keys.inject(s, Commands.ssh(base))
        // The key counts as pinned if the injected argv names an IdentityFile or the base has a
        // non-blank keyPath.
        val pinned = argv.any { it.startsWith("IdentityFile=") } || !base.keyPath.isNullOrBlank()
        // Anything not starting with "ssh" is returned unchanged, since the option must follow the
        // program name.
        if (!pinned || argv.firstOrNull() != "ssh") return argv
        // For example ["ssh","-o","IdentityFile=/k","h"] becomes
        // ["ssh","-o","IdentitiesOnly=yes","-o","IdentityFile=/k","h"].
        return listOf("ssh", "-o", "IdentitiesOnly=yes") + argv.drop(1)
    }

    /** Closes a terminal tab by its id; if it was active, an earlier tab of the same server takes its place. */
    fun closeTab(id: String) {
        val i = terminalTabs.indexOfFirst { it.id == id }
        // An unknown id changes nothing.
        if (i < 0) return
        val tab = terminalTabs.removeAt(i)
        // The tab is already out of the list, so an error while closing its session is ignored.
        runCatching { tab.session?.close() }
        if (activeTab == id) {
            // An empty serverId is passed to tabsFor as null.
            val mine = tabsFor(tab.serverId.ifEmpty { null })
            // Remaining seqs 1 and 3 with closed seq 2 pick tab 1. With closed seq 0 none is
            // lower, so the first tab wins. No tabs leaves activeTab null.
            activeTab = (mine.lastOrNull { it.seq < tab.seq } ?: mine.firstOrNull())?.id
        }
    }

    /** One remote command as the administration login, outcome worded plainly. */
    internal fun loginRun(
        s: Server, remote: String, stdin: String?, timeoutMs: Int,
    ): Pair<RunResult?, String?> {
        // A known sign-in problem is reported without trying to connect.
        signInProblem(s)?.let { return null to it }
        val r = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, remote, stdin, timeoutMs))
        // Only AUTH and HOSTKEY become messages. Every other outcome, failures included, returns
        // the raw result with a null message for the caller to read.
        when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> return null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> return null to
                "The server's identity isn't known or has changed. Connect once with SSH to look at it."
            else -> {}
        }
        return r to null
    }

    // --- quick actions. Each opens a confirmation; nothing touches the
    // server until the user confirms.

    fun askRestart(s: Server) { quickDialog = QuickDialog(QuickKind.RESTART, s.id) }
    fun askShutdown(s: Server) { quickDialog = QuickDialog(QuickKind.SHUTDOWN, s.id) }
    fun cancelQuick() { quickDialog = null }

    fun askOvh(s: Server, kind: QuickKind) { quickDialog = QuickDialog(kind, s.id) }

    /** Confirmed: restart the machine. `skipVault` passes over a passphrase
     *  kept in the app's vault. */
    fun confirmRestart(s: Server, skipVault: Boolean = false) {
        // The dialog is cleared before the restart begins.
        quickDialog = null
        startRestart(s, force = false, skipVault = skipVault)
    }

    /** Restarts again with force, keeping the open panel's skip-vault choice. */
    fun restartAnyway(s: Server) {
        // The skip-vault choice carries over only from a panel for this same server; otherwise it
        // is false.
        val skipVault = restartPanel?.let { it.serverId == s.id && it.skipVault } == true
        startRestart(s, force = true, skipVault = skipVault)
    }

    /** Marks this server's open restart panel to pass over the vault. */
    fun restartWithoutVault(s: Server) {
        // With no panel, or a panel for another server, nothing happens.
        val p = restartPanel?.takeIf { it.serverId == s.id } ?: return
        p.skipVault = true
    }

    /** Dismisses the restart panel, whatever the phase: running, failed or
     *  done. */
    fun closeRestart() {
        // The panel is flagged closed as well as dropped.
        restartPanel?.closed = true
        restartPanel?.serverId?.let { expectedOffline.remove(it) }
        restartPanel = null
    }

    /** Whether the unlock key is known to be in place: on the pairing record,
     *  by its fingerprint, or according to the backup server. */
    fun unlockKeyHeld(s: Server): Boolean =
        s.paired?.keyInUnlock == true || s.unlockKeyFp != null ||
            backupServers.unlockKey(s) == BackupServerHub.UnlockKey.HAS

    /** How ready an encrypted machine is for a restart that needs unlocking. */
    fun restartReadiness(s: Server): RestartReadiness {
        // Any one of these four signs marks the machine as encrypted.
        val encrypted = s.unlock != null ||
            s.paired?.diskUnlock == true || "encrypt" in s.madeHere ||
            backupServers.encrypted(s)
        // Unencrypted machines report false for all four fields.
        if (!encrypted) return RestartReadiness(false, false, false, false)
        val keyMissing = !unlockKeyHeld(s)
        val locked = !secretsAvailable
        // && binds tighter than ||, so this is locked OR (no saved unlock AND no disk password).
        // With secrets available, no saved unlock and no disk password, it is true.
        return RestartReadiness(true, keyMissing, locked || !savedUnlock(s) && diskPasswordAbsent(s), locked)
    }

    /** Opens a fresh restart panel for the server and runs the restart in the background. */
    private fun startRestart(s: Server, force: Boolean, skipVault: Boolean = false) {
        // The previous panel, if any, is flagged closed, so only one panel is ever referenced.
        restartPanel?.closed = true
        val panel = RestartPanel(s.id, s.unlock != null, { platform.now() }, canOneTapUnlock(s)).also {
            it.skipVault = skipVault
            restartPanel = it
        }
        // Someone viewing this server's page is moved to its overview.
        if (pageServer?.id == s.id) section = ServerSection.OVERVIEW
        platform.log("restart ${s.name}: started" + (if (force) " (anyway)" else ""))
        jobNote(s, "restart", "Restarting ${s.name}", "This takes a minute or two.", true)
        // The restart runs on the scope, so this method returns at once.
        scope.launch { runRestart(s, panel, force) }
    }

    /** Marks the restart as failed and tells the user what went wrong. */
    private fun fail(panel: RestartPanel, text: String) {
        panel.phase = RestartPhase.FAILED
        panel.message = text
        // The step in progress is marked failed too.
        panel.failCurrent()
        expectedOffline.remove(panel.serverId)
        // The server may no longer be in the list. The log then falls back to the id and no
        // notification is sent.
        val s = servers.firstOrNull { it.id == panel.serverId }
        platform.log("restart ${s?.name ?: panel.serverId}: failed: $text")
        if (s != null) {
            // getOrNull keeps an unlock step index outside the list from throwing; the title says
            // unlock only when that step failed.
            val what = if (panel.steps.getOrNull(panel.unlockStep)?.state == JobStep.FAILED)
                "Couldn't unlock ${s.name}: " else "Couldn't restart ${s.name}: "
            // Uses the same "restart" key as the note from startRestart. Trailing periods are
            // trimmed so the reason reads after the colon.
            jobNote(s, "restart", what + text.trimEnd('.'), "Tap to open ${s.name}.", false, "Open", { focus(s.id) })
        }
    }

    /** Shows or updates the notification for a job on a server, unless notifications are off or paused. */
    internal fun jobNote(
        s: Server, key: String, title: String, body: String = "", ongoing: Boolean = false,
        actionLabel: String? = null, onAction: (() -> Unit)? = null, route: String? = null,
    ) {
        // Both the master switch and the TASK kind must be on.
        if (settings.notifications && AlertKind.TASK.key !in settings.notifyOff) {
            // Expiry is checked before paused is read.
            notices.expireIfDue()
            if (notices.paused) {
                platform.log("notification not shown (paused): $title")
                return
            }
            // The route defaults to "server:<id>". It is set only around notifyTask, and finally
            // resets it even if that call throws.
            NotifyRoute.next = route ?: "server:${s.id}"
            try {
                platform.notifier.notifyTask("job:${s.id}:$key", title, body, ongoing, actionLabel, onAction)
            } finally {
                NotifyRoute.next = null
            }
            return
        }
        platform.log("notification not shown (switched off in Settings): $title")
    }

    /**
     * The vault goes first only when it isn't skipped, the server has an unlock, readiness says
     * encrypted and the secrets store is LOCKED.
     */
    private fun vaultFirst(s: Server, p: RestartPanel): Boolean =
        !p.skipVault && s.unlock != null && restartReadiness(s).encrypted &&
            secrets.status == SecretsStatus.LOCKED
}
