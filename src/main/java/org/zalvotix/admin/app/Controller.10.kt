/*
 * Holds the admin app's live server list, per-server reachability and the bookkeeping that tells a
 * server card what is running on it. Compose state lists and maps carry everything the UI reads,
 * so changes redraw the cards. A refresh, started from the UI or by the periodic sweep, first
 * reloads hosts and then checks every server at once on a background scope. After that it lets the
 * weekly, key and SSH tickers and an optional callback run. runningTasks and busyVerb read from
 * the same sources in a fixed order, so the first match decides a card's label.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

class Controller {
    companion object {
        // a body that parses to a JSON object carrying one of ZalvoTix's keys.
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // jsonObject throws when the body is valid JSON but not an object, and bad JSON throws
            // while parsing, so both cases end up in the catch and give false.
            val o = Json.parseToJsonElement(body).jsonObject
            "etag" in o || "hostedWith" in o || "accent" in o
        } catch (e: Exception) {
            false
        }
    }

    /** one job running on a server right now. */
    class RunningTask(
        val key: String,        // kind and id, e.g. "restart:<server id>"
        val serverId: String,
        val title: String,
        val step: String,       // where it's at right now
    )

    /**
     * refresh launches here and refreshAll starts each server check here, so none of this work
     * runs on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    val servers: SnapshotStateList<Server> = mutableStateListOf()

    // reachability per server id.
    val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()

    // in demo mode a refresh does nothing.
    private var demo: Boolean = false

    // ids mid auto-unlock.
    val autoUnlocking = HashSet<String>()

    // moves id to position to among the visible ids, saving only when the order changed.
    fun reorderServers(id: String, visible: List<String>, to: Int) {
        val next = ServerOrder.move(servers.toList(), visible, id, to)
        // comparing only ids means a card dropped back into its own slot leaves the list alone and
        // skips the save.
        if (next.map { it.id } == servers.map { it.id }) return  // nothing changed
        // the list is cleared and refilled in place rather than swapped for a new one, so whatever
        // holds this state list sees the new order.
        servers.clear()
        servers.addAll(next)
        save()
    }

    // the non-blank group names the servers use, distinct in order of first appearance.
    fun groupNames(): List<String> =
        servers.mapNotNull { it.group?.takeIf(String::isNotBlank) }.distinct()

    fun refresh() {
        // a refresh is ignored while another one started here is still running, and the flag is
        // cleared in the finally even if refreshAll throws.
        if (!demo && !refreshing) {
            refreshing = true
            scope.launch {
                try {
                    refreshAll(false)
                } finally {
                    refreshing = false
                }
            }
        }
    }

    /**
     * guards refreshAll itself, so a sweepOnce and a refresh can't overlap a cycle even though
     * each has its own entry point.
     */
    private var busy: Boolean = false
    private var afterRefresh: (() -> Unit)? = null

    fun getAfterRefresh(): (() -> Unit)? { return afterRefresh }
    fun setAfterRefresh(afterRefresh: (() -> Unit)?) { this.afterRefresh = afterRefresh }

    suspend fun sweepOnce() {
        // the sweep refreshes quietly and does nothing at all while status checks are turned off.
        if (settings.statusChecks) refreshAll(true)
    }

    private suspend fun refreshAll(
        quiet: Boolean,
    ) {
        // this returns before busy is set, so a paused vault never leaves the guard stuck.
        if (vaultPaused()) return
        if (busy) return // one cycle at a time
        busy = true
        try {
            loadHosts()
            // the list is copied before the checks start, so a reorder during the cycle doesn't
            // change which servers get checked, and all the checks run in parallel.
            val checks = servers.toList().map {
                scope.async { refreshServer(it, quiet) }
            }
            // if a check throws, awaitAll rethrows it, busy still clears, and the tickers below
            // are not reached.
            checks.awaitAll()
        } finally {
            busy = false
        }
        // a failure in one of these doesn't stop the ones after it.
        runCatching { weekly.tick() }
        runCatching { keyRefresh.tick() }
        runCatching { sshRefresh.tick() }
        runCatching { afterRefresh?.invoke() }
    }

    fun runningTasks(s: Server): List<RunningTask> {
        val out = mutableListOf<RunningTask>()

        // a restart the panel is working on.
        restartPanel?.let { p ->
            if (p.serverId == s.id && p.working) {
                // the label of the step that is active, or Starting until some step becomes
                // active.
                val active = p.steps.firstOrNull { it.state == JobStep.ACTIVE }
                out += RunningTask("restart:${s.id}", s.id,
                    "Restarting ${s.name}", active?.label ?: "Starting")
            }
        }

        // an auto-unlock in progress.
        if (s.id in autoUnlocking) {
            out += RunningTask("unlock:${s.id}", s.id,
                "Unlocking ${s.name}", "Using the saved disk password")
        }

        // a running restore of this server, its live note or else what the current stage is doing.
        serverRestore.active()?.let { rs ->
            if (rs.lostId == s.id && rs.state == "running") {
                // the live note wins, and a blank note falls back to the current stage's doing
                // text, or to an empty string.
                val line = serverRestore.stepNote.ifBlank { serverRestore.stepOf(rs)?.doing.orEmpty() }
                out += RunningTask("restore:${rs.id}", s.id, "Restoring ${rs.name}", line)
            }
        }

        // a running move, matched on its aId.
        serverMove.active()?.let { ms ->
            if (ms.aId == s.id && ms.state == "running") {
                val line = serverMove.stepNote.ifBlank { serverMove.stepOf(ms)?.doing.orEmpty() }
                out += RunningTask("move:${ms.id}", s.id, "Moving ${ms.name}", line)
            }
        }

        // each of these gives at most one task for the server, and only a non-null one is added.
        disk.running(s)?.let(out::add)
        tidy.running(s)?.let(out::add)
        diskGrow.running(s)?.let(out::add)

        // every running task in the worker's list for this server, with a fallback step while it has none.
        (activity.tasks[s.id] ?: return out).filter(ServerTask::running).forEach { t ->
            out += RunningTask("task:${t.id}", s.id, t.title,
                t.step.ifBlank { if (t.status == "queued") "Waiting its turn" else "Working" })
        }
        return out
    }

    /**
     * the verb the card should wear right now, or null when nothing is in the way; the first
     * match wins:
     *   a restart the panel is working on wears Restarting, or Waiting to be unlocked in that phase.
     *   an auto-unlock wears Unlocking.
     *   a system job wears its own verb.
     *   a start asked wears Starting.
     *   a running update wears Updating.
     *   a server waiting to be unlocked wears Waiting to be unlocked.
     */
    fun busyVerb(s: Server): String? {
        // the order below decides the result: a server that is both restarting and running an
        // update shows Restarting.
        restartPanel?.let { p ->
            if (p.serverId == s.id && p.working)
                return if (p.phase == RestartPhase.WAITING_UNLOCK) "Waiting to be unlocked" else "Restarting"
        }
        if (s.id in autoUnlocking) return "Unlocking"
        systemJobs[s.id]?.let { return it }
        // only an explicit true counts, so a false or missing entry falls through.
        if (starting[s.id] == true) return "Starting"
        // a running update, from the worker's task list.
        if (activity.tasks[s.id].orEmpty().any { it.running && it.title.startsWith("Update") }) return "Updating"
        return when (reach[s.id]) {
            Reach.WAITING_UNLOCK -> "Waiting to be unlocked"
            else -> null
        }
    }

    var chipsLimitReached by mutableStateOf(false)

    private val starting: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /**
     * maps a server id to the verb its system job shows, and an entry here takes priority over
     * Starting and Updating.
     */
    private val systemJobs: SnapshotStateMap<String, String> = mutableStateMapOf()
}
