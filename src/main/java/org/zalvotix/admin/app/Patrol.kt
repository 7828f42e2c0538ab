package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.runSetupChecks

/**
 * The server patrol.
 *
 * Every so often it goes over each live server and applies again the decisions that setup already
 * recorded: each check is detected first and only acts when there is something to do. What it
 * fixed on its own and what it could not fix are kept for the screens to show.
 */
class Patrol(private val c: Controller) {
    /** Whether a patrol is running now, as state the screens can watch. A second run does not start while one is running. */
    var running by mutableStateOf(false)
        private set

    /** When the last patrol began. */
    var lastRun = 0L
        private set

    /** What it fixed on its own on the last run, one line each. */
    var fixed by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * What it could not fix, keyed by server and check, each as one short line naming what went
     * wrong.
     */
    var failures by mutableStateOf<Map<String, String>>(emptyMap())
        internal set

    /** The checks the patrol runs on each server. */
    internal var checks: () -> List<InstallStep> = { ServerChecks.all }

    /**
     * True while a reachable server with SSH has no root password kept on this computer.
     *
     * While that holds, the patrol comes back every two minutes rather than every thirty.
     */
    private fun rootPasswordWaiting(): Boolean =
        c.secretsAvailable && c.servers.any { s ->
            c.hasSsh(s) &&
                c.sshMode[s.id] == SshMode.OK &&
                c.quietly { c.secrets.get(SecretKind.ROOT_PASSWORD, s.id) } == null
        }

    /** Called often; only runs the patrol when it is due. */
    fun tick() {
        // Two minutes is 120000 ms; EVERY_MS is 1800000 ms.
        val every = if (rootPasswordWaiting()) 2 * 60 * 1_000L else EVERY_MS
        // lastRun starts at 0, so the first tick runs once c.p.now() reaches the interval.
        if (c.p.now() - lastRun >= every) runNow()
    }

    /**
     * Run the patrol now, unless one is already running, the app is in demo mode or the vault is
     * paused. For each live server, a check only acts when detection finds something to do.
     */
    fun runNow() {
        if (running || c.demo || c.vaultPaused()) return
        // Set before launching, so a second call made before the coroutine starts already sees a
        // run in progress.
        running = true
        // Taken at the start, so the interval counts from when a run began rather than when it
        // ended.
        lastRun = c.p.now()
        c.scope.launch {
            // A new list each run, so fixed only ever holds the last run.
            val done = ArrayList<String>()
            // Work on a copy; the state is written back when the run ends, also when it fails.
            val failing = LinkedHashMap(failures)
            try {
                // Each part runs on its own, so one failing does not stop the rest.
                runCatching { c.domains.ensureRead() }
                runCatching { c.keyRec.scanComputer() }
                for (s in c.liveServers()) {
                    if (s.hostKeys.isEmpty() && c.sshMode[s.id] == SshMode.OK) {
                        runCatching { c.enroll.keepHostKeys(s) }
                    }
                    runCatching { c.keyRec.onConnect(s) }
                    // Keep the invites fresh for servers whose people are being watched.
                    if (s.id in c.peopleHub.watching) {
                        runCatching { c.peopleHub.loadInvites(s) }
                    }
                    val x = StepCtx(c, s.id)
                    // Host keys, key recovery and invites have already run; unknown servers skip
                    // only the checks below.
                    if (!Engine.known(x)) continue
                    runCatching { runSetupChecks(c, s) }
                    // The root login is only handled while hardening is set to automatic.
                    if (x.mode(HardenStep.id) == StepMode.AUTO) {
                        val rr = runCatching { RootLogin.work(x) }
                        // A successful result of any other kind leaves the failure entry as it
                        // was.
                        when (val r = rr.getOrNull()) {
                            is ActResult.Ok -> {
                                failing.remove(s.id + ":root-login")
                                // An Ok with a blank message clears the failure but adds nothing
                                // to fixed.
                                if (r.message.isNotBlank()) done += "${s.name}: ${r.message}"
                            }
                            // Waiting for a keeper is not a failure.
                            is ActResult.NeedsKeeper -> failing.remove(s.id + ":root-login")
                            // Neither is waiting for LibreVault.
                            is ActResult.Failed ->
                                if (LibreVaultNeeded.isWaiting(c, r.message)) {
                                    failing.remove(s.id + ":root-login")
                                } else failing[s.id + ":root-login"] = "${s.name}: root login: ${r.message}"
                            else -> if (rr.isFailure) failing[s.id + ":root-login"] =
                                "${s.name}: root login: something went wrong (${rr.exceptionOrNull()?.let { it::class.simpleName }})"
                        }
                    }
                    for (step in checks()) {
                        if (!step.applies(x)) continue
                        // Keys are "serverId:stepId"; the root login uses "serverId:root-login" in
                        // the same map, which rootLoginFailure reads.
                        val fk = "${s.id}:${step.id}"
                        // If detection throws or gives null, the check is skipped and any old
                        // failure under this key is kept.
                        val status = runCatching { step.detect(x) }.getOrNull() ?: continue
                        // Already right, so an old failure on this check lifts.
                        if (status is StepStatus.Done) failing.remove(fk)
                        // No automatic choice means nothing is done, and an old failure stays
                        // unless the status was Done.
                        val choice = Engine.autoFor(step, x, status) ?: continue
                        val rr = runCatching { step.act(x, choice) }
                        when (val r = rr.getOrNull()) {
                            is ActResult.Ok -> {
                                val okMsg = r.message
                                // A verify that throws counts like one that did not agree, so the
                                // failure is recorded.
                                val v = runCatching { step.verify(x) }.getOrNull()
                                if (v != null && v.ok) {
                                    failing.remove(fk)
                                    done += "${s.name}: ${step.title}" + if (okMsg.isNotBlank()) " ($okMsg)" else ""
                                } else { val s1 = v?.message?.takeIf { it.isNotBlank() } ?: "did not agree"; failing[fk] = "${s.name}: ${step.title} was done, but the check afterwards $s1." }
                            }
                            // Waiting for a keeper is not a failure.
                            is ActResult.NeedsKeeper -> failing.remove(fk)
                            // Neither is waiting for LibreVault; it is tried again on the next patrol.
                            is ActResult.Failed ->
                                if (LibreVaultNeeded.isWaiting(c, r.message)) {
                                    failing.remove(fk)
                                } else failing[fk] = "${s.name}: ${step.title}: ${r.message}"
                            else -> if (rr.isFailure) failing[fk] = "${s.name}: ${step.title}: something went wrong (${rr.exceptionOrNull()?.let { it::class.simpleName }})"
                        }
                    }
                }
            } finally {
                // This runs even when a check throws or the coroutine is cancelled, so the lists
                // are always replaced and running is cleared; without it the patrol would never
                // start again.
                fixed = done
                failures = failing
                running = false
            }
        }
    }

    /** The root-login failure line for one server, for its row on the Servers screen.
     *  null when there is none, when it is waiting for LibreVault, or when the server's admin login
     *  works and its root password is kept. */
    fun rootLoginFailure(s: Server): String? {
        // The stored line is "name: root login: message", and the whole line is passed to
        // isWaiting here.
        val f = failures[s.id + ":root-login"] ?: return null
        if (LibreVaultNeeded.isWaiting(c, f)) return null
        val x = StepCtx(c, s.id)
        // An exception here counts as not working, so the failure line is shown.
        return if (runCatching { RootLogin.adminOk(x) == true && RootLogin.passwordKept(x) == true }.getOrDefault(false)) null else f
    }

    /** The failures worth showing: those that are not waiting for LibreVault. */
    fun shownFailures(): List<String> = failures.values.filterNot { LibreVaultNeeded.isWaiting(c, it.substringAfter(": ").substringAfter(": ")) }

    companion object {
        /** One patrol every thirty minutes. */
        const val EVERY_MS = 30 * 60 * 1_000L
    }
}
