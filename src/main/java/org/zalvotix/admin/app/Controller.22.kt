/*
 * Runs maintenance and install jobs on servers and keeps the screen navigation history. A system
 * job is tried first as a ZalvoTix command when one is given. If that fails, it runs as a root
 * SSH login on the IO dispatcher, and if that login is unusable the job opens in a terminal tab.
 * systemJobs is Compose state that allows one job per server id. go records up to 16 steps, and
 * returnBack only undoes a step while the current spot still matches where that step led.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class Controller(app: AppContext) {
    private val platform: Platform = app.platform
    /**
     * SupervisorJob keeps one failed job from cancelling the others, and Main.immediate keeps the
     * Compose state writes on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ssh: SshAccess = Wire.sshAccess(app)
    private val pair: PairHub = PairHub(app, scope)

    // Server id -> verb of the system job running on it.
    val systemJobs: SnapshotStateMap<String, String> = mutableStateMapOf()

    /**
     * The screen the domain guide returns to, set by openDomainGuide.
     */
    var guideReturn: Screen = Screen.Home

    /**
     * Counts entries into settings from outside them; moving between settings pages does not
     * count.
     */
    var settingsVisits by mutableStateOf(0)

    fun confirmShutdown(s: Server) {
        setQuickDialog(null)
        scope.launch { confirmShutdownJob(this@Controller, s) }
    }

    /**
     * Matches known sudo refusal texts, ignoring case, across stdout and stderr joined together.
     */
    private fun needsPassword(r: RunResult): Boolean {
        val t = (r.out + r.err).lowercase()
        return "password is required" in t || "a terminal is required" in t ||
            "not in the sudoers" in t || "may not run sudo" in t ||
            "no tty present" in t
    }

    /**
     * Always signs in as root, copying the server with a root user when needed. Gives either a
     * result or a message: a sign-in problem, AUTH or HOSTKEY yields only a message, and every
     * other outcome passes the result through with no message.
     */
    private fun rootRun(s: Server, remote: String, timeoutMs: Int): Pair<RunResult?, String?> {
        val root = if (s.sshUser == "root") s else s.copy(sshUser = "root")
        val problem = signInProblem(root)
        if (problem != null) return null to problem
        val r = ssh.run(SshCall(SshTo.OfServer(root), bank.who(root), remote, null, timeoutMs))
        return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> null to "The root login isn't set up here."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed."
            else -> r to null
        }
    }

    /**
     * On the ZalvoTix path onDone gets its exit code, which is 0. On the root path onDone gets
     * 0 for exit 0, else 1. When the root login is unusable, the tab command is opened instead.
     */
    private fun rootJob(s: Server, title: String, verb: String, lp: String?, asRoot: String, tab: String, lpDone: String, rootDone: String, onDone: ((Int) -> Unit)? = null) {
        // A second job on a busy server is refused, so both paths below must remove the map entry
        // when they finish.
        if (systemJobs.containsKey(s.id)) { say("${s.name} is already busy: $verb.", false); return }
        systemJobs[s.id] = verb
        val key = "task:sys:${s.id}"
        jobNote(s, key, "$title on ${s.name}", "Running.", true)
        scope.launch {
            val r = lp?.let { caps.run(s, it, 1260) }
            if (r != null && r.exit == 0) {
                systemJobs.remove(s.id)
                jobNote(s, key, "$title on ${s.name}", "$lpDone.", false)
                onDone?.invoke(r.exit)
                return@launch
            }
            // rootRun blocks on SSH, so it runs on the IO dispatcher, and the state changes after
            // it happen back in the main scope.
            val root = withContext(platform.io) { rootRun(s, asRoot, 1200) }
            systemJobs.remove(s.id)
            if (root.first == null) runInTab(s, title, tab)
            val ok = root.first != null && root.first!!.exit == 0
            // For example, a root run ending with exit 100 leaves the note "Didn't finish (exit
            // 100)."
            val note = when { root.first == null -> root.second!!; ok -> "$rootDone."; else -> "Didn't finish (exit ${root.first!!.exit})." }
            jobNote(s, key, "$title on ${s.name}", note, false)
            onDone?.invoke(if (ok) 0 else 1)
        }
    }

    fun updateNow(s: Server) {
        // Unpaired servers pass no ZalvoTix command, so they go straight to the root login.
        rootJob(s, "Updates", "Updating", if (s.paired != null) Commands.lpSystemUpdate() else null, Commands.aptUpgradeRoot(), Commands.aptUpgrade(), "ZalvoTix is installing the updates as a task (see Tasks in its panel)", "updated over the root login")
    }

    fun updateZalvoTix(s: Server) = runInTab(s, "ZalvoTix: ${s.name}", Commands.zalvotixUpdate())

    fun installProduct(s: Server, p: Product, app: String? = null, checked: Boolean = false, anyway: Boolean = false) {
        val name = app ?: p.id
        val title = "Install ${p.title}"
        if (app == null && p == Product.ZALVOTIX) {
            if (tools.gate(s)) return
            rootJob(s, title, "Installing", null, "curl -fsSL https://get.installer.example/install.sh | bash",
                "curl -fsSL https://get.installer.example/install.sh | sudo bash",
                "installed", "installed over the root login")
            return
        }
        // checkBefore may defer the install, and its callback re-enters with checked set and its
        // answer as anyway, which adds "--anyway".
        if (!checked && hostCheck.checkBefore(s, name) { any -> installProduct(s, p, app, true, any) }) return
        val extra = if (anyway) "--anyway" else null
        rootJob(s, title, "Installing", Commands.zalvotixApp("install", name, true, extra),
            Commands.zalvotixApp("install", name, extra = extra), Commands.zalvotixApp("install", name, extra = extra),
            "installing as a ZalvoTix task", "installed over the root login")
    }

    /**
     * Returns null on success, or an error text. A task run (timeout 1860) is tried first, then a
     * direct run. The CLI script fallback is tried only if neither gave a result and the server is
     * paired with SSH.
     */
    suspend fun installAppQuiet(s: Server, app: String): String? {
        val (r, err) = withContext(platform.io) {
            val t = runCapsTask(s, Commands.zalvotixApp("install", app, true), 1860)
            if (t != null) t to null else runCaps(s, Commands.zalvotixApp("install", app), 1260, urge = true)
        }
        if (r != null) return if (r.exit == 0) null else "ZalvoTix could not install $app (exit code ${r.exit})."
        if (s.paired == null || !hasSsh(s)) return err
        val q = caps.run(s, LpCli.script(arrayOf("app", "install", app), 1200), 1260)
        return if (q.exit == 0) null else "ZalvoTix could not install $app (exit ${q.exit})."
    }

    fun openSettings(page: String? = null) =
        go(page?.let { Screen.SettingsPage(SettingsMap.resolve(it, platform.device.canTerminal)) } ?: Screen.Settings)

    fun canGoBack(): Boolean = screen != Screen.Home || opened != null

    fun openDomainGuide() {
        // Re-opening the guide from itself keeps the earlier return screen.
        if (screen != Screen.DomainGuide) guideReturn = screen
        screen = Screen.DomainGuide
    }

    // A recorded navigation step: where it started and where it led.
    private class Ret(val from: Spot, val to: Spot)
    private val returns = ArrayList<Ret>()

    fun here(): Spot = Spot(screen, opened, selected, section, extTabState)

    internal fun pushReturn(from: Spot) {
        returns.add(Ret(from, here()))
        /**
         * Only the 16 newest steps are kept; the oldest is dropped.
         */
        if (returns.size > 16) returns.removeAt(0)
    }

    fun go(to: Screen) {
        val from = here()
        if (to is Screen.Settings && from.screen !is Screen.Settings && from.screen !is Screen.SettingsPage) settingsVisits++
        screen = to
        if (!from.same(here())) pushReturn(from)
    }

    fun returnBack(): Boolean {
        val r = returns.lastOrNull() ?: return false
        // If the spot no longer matches where the last step led, the history is stale, so it is
        // cleared and false is returned.
        if (!r.to.same(here())) { returns.clear(); return false }
        returns.removeAt(returns.size - 1)
        opened = r.from.opened; selected = r.from.selected; section = r.from.section
        extTabState = r.from.extTab; screen = r.from.screen
        return true
    }

}
