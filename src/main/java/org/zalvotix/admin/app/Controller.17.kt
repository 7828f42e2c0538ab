/*
 * Keeps the app's live server list and per-server state maps, keyed by server id, and changes them
 * in response to scans, sign-in results and user actions. Every change to a server entry is
 * followed by save(). Key jobs go through keyJob, which allows one per server and launches on
 * scope. The read-only path does its key work on platform.io, then files the flag, clears the old
 * check results, applies the change and checks the server again.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

class Controller internal constructor(
    private val platform: Platform,
    private val scope: CoroutineScope,
    val servers: SnapshotStateList<Server>,
    /** Whether the phone can reach each server. */
    val reach: SnapshotStateMap<String, Reach>,
    /** SSH sign-in for every server. */
    val ssh: SshAccess,
    private val backIn: GetBackInHub,
    private val appsGaveUp: SnapshotStateMap<String, Boolean>,
    private val status: SnapshotStateMap<String, ServerStatus>,
    val sshMode: SnapshotStateMap<String, SshMode>,
    val sshNote: SnapshotStateMap<String, String>,
    private val keyWaitsVault: SnapshotStateMap<String, Boolean>,
    private val keyBusy: SnapshotStateMap<String, Boolean>,
    private val gates: HashMap<String, PollGate>,
    private val lastFull: HashMap<String, Long>,
    private val sshErrorLogged: HashMap<String, String>,
    internal val sshPausedUntil: HashMap<String, Long>,
) {
    /** The identity this phone signs in to [s] with. Null when the phone
     *  offers no key of its own there, or only the plain [SshWho.Login]. */
    internal fun deviceIdentity(s: Server): SshWho? =
        if (enroll.offersOwnKey(s)) enroll.deviceWhoPublic()?.takeIf { it != SshWho.Login } else null

    /** Write one line to the app log when an SSH check fails. Only when it's
     *  new, so a sign-in that keeps failing for the same reason doesn't flood
     *  the log. */
    private fun logSshError(s: Server, outcome: SshOutcome, r: RunResult) {
        // The last non-blank stderr line is used as the reason, or "timed out" or "no words" when
        // there is none, and it is capped at 240 characters; for example, "warn\nPermission
        // denied\n\n" gives "Permission denied".
        val words = (r.err.trim().lines().lastOrNull { it.isNotBlank() }
            ?: if (r.timedOut) "timed out" else "no words").take(240)
        val line = "$outcome exit=${r.exit} $words"
        // The stored line includes outcome and exit code, so a change in exit code alone still
        // logs again.
        if (sshErrorLogged[s.id] == line) return
        sshErrorLogged[s.id] = line
        platform.log("check ${s.name} ssh failed: $line")
    }

    /** Take off the "runs ZalvoTix" mark, unless the server was installed from here. */
    fun dropZalvoTixMark(id: String) {
        // An id that isn't on file returns without saving.
        val i = servers.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        // Only a true mark is cleared; null stays null, and a server whose madeHere holds
        // "install" keeps its mark.
        if (servers[i].runsZalvoTix != true || "install" in servers[i].madeHere) return
        servers[i] = servers[i].copy(runsZalvoTix = false)
        save()
    }

    /** File a scan's apps onto a server. The runsZalvoTix flag follows
     *  the list. */
    fun upsertApps(s: Server, apps0: List<String>) {
        // Keep Backup listed when the scan left it out, unless the server is
        // known not to be a backup server.
        val i = servers.indexOfFirst { it.id == s.id }
        // Example: stored apps [backup, x] and a scan of [x] give [x, backup] when caps is unknown
        // or says it's a backup server, but [x] when caps says backupServer is false.
        val apps =
            if (i >= 0 && Product.BACKUP.id in (servers[i].apps ?: emptyList()) &&
                Product.BACKUP.id !in apps0 &&
                (caps.of(s)?.backupServer != false)
            ) apps0 + Product.BACKUP.id else apps0
        // A successful scan clears the give-up latch.
        appsGaveUp.remove(s.id)
        // An unchanged list means no copy and no save.
        if (i < 0 || servers[i].apps == apps) return
        servers[i] = servers[i].copy(
            runsZalvoTix = if ("zalvotix" in apps) true else servers[i].runsZalvoTix,
            apps = apps,
        )
        save()
    }

    /** Specifics a server wants a hand with, in words the headline can show. */
    fun attention(id: String): List<String> {
        // Servers that aren't online, or haven't been reached yet, get no lines at all.
        if (reach[id] != Reach.ONLINE) return emptyList()
        val out = mutableListOf<String>()
        // When health already names the disk, skip the status's "Disk N% full".
        val h = health.attention(id)
        // Example: a health line "Disk almost full" drops the status line "Disk 91% full"; the
        // regex must match the whole line, so other disk wording still shows.
        val healthDisk = h.any { it.startsWith("Disk") }
        status[id]?.attention()
            ?.filterNot { healthDisk && Regex("""^Disk \d+% full$""").matches(it) }
            ?.let { out.addAll(it) }
        // More than three health findings are summed up in one line.
        if (h.size > 3) out.add("${h.size} things may need your attention")
        else out.addAll(h)
        when (sshMode[id]) {
            // The unlock prompt is held back while the key is waiting on the vault.
            SshMode.LOCKED -> if (keyWaitsVault[id] != true) out.add("Unlock your SSH key")
            // A NOTE is only named when sshNoteIsReach says so, and a missing note adds an empty
            // string.
            SshMode.NOTE -> if (sshNoteIsReach(id)) out.add(sshNote[id] ?: "")
            // A server still waiting for its first key is not named here.
            SshMode.PAUSED, SshMode.WAITING -> {
                val patient = servers.firstOrNull { it.id == id }
                    ?.let { backIn.awaitingFirstKey(it) } == true
                // Paused or waiting servers show their note, or a stock line when there is none.
                if (!patient) out.add(sshNote[id] ?: "Status checks are paused")
            }
            else -> {}
        }
        return out
    }

    /** Run `block` with [SshAccess.deliberateBegin] called for each of
     *  `servers` on entry and [SshAccess.deliberateEnd] on every exit. */
    suspend inline fun <T> deliberately(vararg servers: Server, crossinline block: suspend () -> T): T {
        servers.forEach { ssh.deliberateBegin(it) }
        return try {
            block()
        } finally {
            // The end calls run on normal return, on exceptions and on cancellation alike.
            servers.forEach { ssh.deliberateEnd(it) }
        }
    }

    /** Clear what held this server's checks back, let it sign in again and
     *  check it now. */
    fun tryAgain(s: Server) {
        // Gate, pause, login state and mode/note are all cleared before checkOne, so the check
        // isn't held back and no stale note shows.
        gates[s.id]?.reset()
        sshPausedUntil.remove(s.id)
        ssh.loginRetry(s)
        sshMode.remove(s.id); sshNote.remove(s.id)
        checkOne(s)
    }

    /** Lay down a key this app can read. */
    fun useReadOnlyKey(s: Server) = keyJob(s) {
        val err = useReadOnlyKeyNow(s)
        if (err != null) platform.toast(err)
    }

    /** Lay down our key and, on success, file the server as read-only.
     *  Returns the error, or null on success. */
    suspend fun useReadOnlyKeyNow(s: Server): String? {
        // The flag is filed only when the key work returns no error.
        val err = withContext(platform.io) { useReadOnlyKeyNowErr(s) }
        if (err != null) return err
        setReadOnly(s, true)
        return null
    }

    /** Take our key out again. The mirror of [useReadOnlyKey]. */
    fun stopReadOnlyKey(s: Server) = keyJob(s) { stopReadOnlyKeyBody(s) }

    /** One key job at a time per server. */
    private fun keyJob(s: Server, body: suspend () -> Unit) {
        // A second request while one is running is dropped, not queued.
        if (keyBusy[s.id] == true) return
        keyBusy[s.id] = true
        scope.launch { keyJobRun(body, s) }
    }

    /** File the server's read-only flag, forget what the last checks said,
     *  apply the change and check the server again. */
    private suspend fun setReadOnly(s: Server, on: Boolean) {
        // A server that has been removed meanwhile is skipped; the index found here is used for
        // both the apply step and the recheck.
        val i = servers.indexOfFirst { it.id == s.id }.takeIf { it >= 0 } ?: return
        servers[i] = servers[i].copy(readOnly = on)
        save()
        // Clearing gate, mode, note and last full-check time makes the next check start fresh
        // under the new flag.
        gates[s.id]?.reset(); sshMode.remove(s.id); sshNote.remove(s.id); lastFull.remove(s.id)
        withContext(platform.io) { setReadOnlyApply(this@Controller, i, on) }
        checkNow(servers[i], false)
    }

    /** Why signing in to [s] can't start now, in words that say how to fix
     *  it; null means go ahead. */
    internal fun signInProblem(s: Server): String? = when (ssh.signIn(s, false)) {
        SignIn.OK -> null
        SignIn.AGENT_OFF -> "Open Bitwarden and turn on its SSH agent."
        // A server with a keyFp expects its key from LibreVault; otherwise the wording depends on
        // whether the device can open a terminal.
        SignIn.KEY_LOCKED ->
            if (s.keyFp != null) "LibreVault hasn't given ${Brand.name} this server's key yet. " +
                "Allow it there first."
            else if (platform.device.canTerminal) "Unlock your SSH key first."
            else "This phone can't read its SSH key."
    }
}
