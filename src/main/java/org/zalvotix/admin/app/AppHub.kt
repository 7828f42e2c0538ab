/*
 * Holds the screen state for one app opened on a server. It also keeps per-app log results, log
 * errors and busy flags in Compose state maps, all keyed by key(). Update and backup details are
 * read from the health document in c.health. Logs come from running a script over SSH and parsing
 * its output into a LogView. Restart, update and backup are handed to c.health on c.scope without
 * waiting.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.AppUpdate
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.health.Logs
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class AppHub(private val c: Controller) {
    /**
     * Null means no app is open, and Compose recomposes readers when it changes.
     */
    var open by mutableStateOf<OpenApp?>(null)

    val logs = mutableStateMapOf<String, LogView>()
    val logError = mutableStateMapOf<String, String>()
    /**
     * A key is in this map only while loadLogs runs for it.
     */
    val logBusy = mutableStateMapOf<String, Boolean>()

    fun open(s: Server, app: String) { open = OpenApp(s.id, app) }
    fun close() { open = null }

    /**
     * For example, server id "a1" and app "web" give "a1:web".
     */
    private fun key(s: Server, app: String) = s.id + ":" + app

    fun updateOf(s: Server, app: String): AppUpdate? = c.health.doc(s)?.appUpdates?.firstOrNull { it.app == app }

    /**
     * Null means there is no health document or backups are unavailable. A string means the app is
     * missing from backups, has none yet, or shows its newest age.
     */
    fun backupLine(s: Server, app: String): String? {
        val d = c.health.doc(s) ?: return null
        if (!d.backupsAvailable) return null
        val b = d.backups.firstOrNull { it.app == app } ?: return "Not part of the backups"
        val newest = b.newestMs
        return if (newest != null) "Last backup " + HealthView.agoDays(newest, c.p.now()) else "No backup yet"
    }

    suspend fun loadLogs(s: Server, app: String) {
        val k = key(s, app)
        if (!LpCli.plain(app)) return
        logBusy[k] = true
        // The old error is cleared, but old logs stay until a successful load replaces them.
        logError.remove(k)
        try {
            val r = withContext(c.p.io) {
                // "sh -s" makes the remote shell read the script from standard input.
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", Logs.script(app), 40_000))
            }
            val out = r.out
            // Exit code 255 is what ssh returns for its own connection failures. The marker checks
            // run before parsing.
            if (r.exit == 255) logError[k] = "Couldn't reach " + s.name + " over SSH."
            else if (out.contains("lp-no-docker")) logError[k] = Brand.name + " couldn't find Docker on " + s.name + " for this login."
            else if (out.contains("lp-no-container")) logError[k] = HealthView.pretty(app) + " has no containers on " + s.name + "."
            else logs[k] = Logs.explain(out)
        } finally {
            // Runs even on failure or cancellation, so the busy flag never sticks.
            logBusy.remove(k)
        }
    }

    fun logsOf(s: Server, app: String): LogView? = logs[key(s, app)]
    fun errorOf(s: Server, app: String): String? = logError[key(s, app)]
    /**
     * A missing key gives null, which counts as not busy.
     */
    fun busy(s: Server, app: String): Boolean = logBusy[key(s, app)] == true

    /**
     * Returns at once; the outcome shows up through c.health.
     */
    fun restart(s: Server, app: String) { c.scope.launch { c.health.restart(s, app) } }
    fun update(s: Server, app: String) { c.scope.launch { c.health.update(s, app) } }
    fun backUp(s: Server, app: String) { c.scope.launch { c.health.backUp(s, app) } }
}
