package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Gathers what is running and what has finished across the servers for
 * the Activity pane: app task files, terminal and phone task tabs, server
 * moves, the vault join and DNS moves. Each finished task produces one
 * notice.
 */
class TasksHub(private val c: Controller) {
    /** Task files by server, newest first. */
    val tasks = mutableStateMapOf<String, List<ServerTask>>()
    var loading by mutableStateOf(false)
    /** When the task files were last read, from the controller's clock. */
    var loadedAt by mutableStateOf(0L)

    /** Finished task ids the user dismissed. */
    val dismissed = mutableStateMapOf<String, Boolean>()
    /** Tasks seen to finish, keyed by task id. */
    val finishedSeen = mutableStateMapOf<String, ServerTask>()
    /** Ids that have already produced a notice, so each end is told once. */
    private val ran = HashSet<String>()

    // Newest 12 task files as JSON lines; 'tasks-end' marks a complete read.
    private val SCRIPT = """
        PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
        if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

        d=/zalvotix-containers/zalvotix/frontend/data/tasks
        command -v jq >/dev/null 2>&1 || { echo 'no-jq'; exit 0; }
        for f in $(${'$'}S ls -t ${'$'}d/task_*.json 2>/dev/null | head -12); do
          ${'$'}S cat "${'$'}f" 2>/dev/null | jq -c '{id,command,status,type,app,s:(.started_at//.startedAt//.createdAt),e:(.completed_at//.completedAt),step,err:(.error_message//.errorMessage),pct:(.progress//.percent//.progress_pct//null)}' 2>/dev/null
        done
        echo 'tasks-end'
    """.trimIndent() + "\n"

    /** One task-file reading, one task per JSON line. */
    fun parse(serverId: String, out: String): List<ServerTask> =
        out.lineSequence().mapNotNull { l ->
            val t = l.trim()
            if (!t.startsWith("{")) return@mapNotNull null
            // Malformed lines are dropped silently.
            val o = runCatching { Json.parseToJsonElement(t).jsonObject }.getOrNull() ?: return@mapNotNull null
            // "76", "76%" and "" are all shapes of the same pct field;
            // anything outside 0-100 is dropped.
            val pct = o.s("pct").removeSuffix("%").trim().toDoubleOrNull()
                ?.takeIf { it in 0.0..100.0 }?.toInt()
            ServerTask(serverId, o.s("id"), o.s("command"), o.s("status"),
                o.s("type"), o.s("app"), o.s("s"), o.s("e"), o.s("step"), o.s("err"), pct)
        }.toList()

    // Paired members are skipped; only reachable servers with SSH are read.
    fun servers(): List<Server> = c.servers.filter {
        // A server with no paired value is treated as not a member.
        it.paired?.isMember != true && c.hasSsh(it) && c.reach[it.id] == Reach.ONLINE
    }

    /**
     * Reads the task files of every reachable server. A task that was
     * running in the previous reading and no longer is has finished: it is
     * recorded and announced once.
     */
    fun refresh() {
        // This stops readings from overlapping; the finally block clears the flag even if a
        // reading throws.
        if (loading) return
        loading = true
        c.scope.launch {
            try {
                for (s in servers()) {
                    // A failed or timed-out run skips just this server; the others are still read.
                    val out = runCatching { c.caps.run(s, SCRIPT, 20) }.getOrNull()?.out ?: continue
                    // A skipped server keeps its previous list, so a task last seen running is
                    // still caught as finished on a later complete read.
                    if (!out.contains("tasks-end")) continue // no jq or an incomplete read
                    val fresh = parse(s.id, out)
                    val before = tasks[s.id].orEmpty()
                    // Only tasks seen running in the previous reading can count as finished, so
                    // the first reading of a server never announces anything, and a task that
                    // starts and ends between two readings is never announced.
                    val stillRunning = before.filter { it.running }.map { it.id }.toSet()
                    tasks[s.id] = fresh
                    for (t in fresh) if (t.id in stillRunning && !t.running) {
                        finishedSeen[t.id] = t
                        tell(s, t)
                    }
                }
                loadedAt = c.p.now()
            } finally { loading = false }
        }
    }

    /**
     * DNS moves: a move that changes to done or failed since the last look
     * becomes a finished task and a notice.
     */
    fun watchMoves() {
        for ((d, m) in c.domains.moves) {
            val was = movePhase[d]
            movePhase[d] = m.phase
            // The first sighting of a move only records its phase, so a move already done or
            // failed when first seen produces no notice.
            if (was != null && was != m.phase && (m.phase == MovePhase.DONE || m.phase == MovePhase.FAILED)) {
                // The new phase is already stored, so when there are no servers at all this change
                // is dropped, not retried.
                val sv = c.domains.serversOf(d).firstOrNull() ?: c.servers.firstOrNull() ?: continue
                // The clock value in the id makes each change to done or failed a separate notice,
                // even for the same domain.
                val t = ServerTask(sv.id, "move:$d:${c.p.now()}", "dnsmove:$d",
                    if (m.phase == MovePhase.DONE) "completed" else "failed", "dns", "", "", "", "", "")
                finishedSeen[t.id] = t
                tell(s = sv, t)
            }
        }
    }

    private val movePhase = HashMap<String, MovePhase>()

    private fun tell(s: Server, t: ServerTask) {
        // add returns false when the id is already present.
        if (!ran.add(t.id)) return // an end already announced stays announced
        c.notices.tell(
            if (t.failed) "${t.title} didn't finish" else "${t.title} finished",
            s.name, false)
    }

    /** A GUI-started app job ended; announced at most once per server,
     *  title and minute. */
    fun appTaskEnded(s: Server, title: String, ok: Boolean) {
        // The key buckets the clock by 60_000, so two ends at 120_000 and 179_999 share bucket 2
        // and only the first is told.
        if (!ran.add("app:${s.id}:$title:${c.p.now() / 60_000}")) return
        c.notices.tell(
            if (ok) "$title finished" else "$title didn't finish", s.name, false)
    }

    /** What the pane shows as running. */
    fun running(): List<Triple<Server, String, String>> {
        val out = ArrayList<Triple<Server, String, String>>()
        c.serverMove.active()?.takeIf { it.state == "running" }?.let { m ->
            c.servers.firstOrNull { it.id == m.aId }?.let {
                // The step note wins over the stage's own label.
                val doing = c.serverMove.stepNote.ifBlank { c.serverMove.stepOf(m)?.doing.orEmpty() }
                out += Triple(it, "Moving ${m.name}", doing)
            }
        }
        c.vaultJoin.run?.takeIf { it.running }?.let { r ->
            c.servers.firstOrNull { it.id == r.serverId }?.let {
                // With no steps yet, the detail is empty.
                out += Triple(it, "Joining your two vaults", r.steps.lastOrNull()?.label ?: "")
            }
        }
        // Running task tabs from the terminal and the phone.
        for (tab in c.terminalTabs + c.phoneTabs) {
            if (tab.task && tab.status == TabStatus.RUNNING) {
                c.servers.firstOrNull { it.id == tab.serverId }?.let {
                    out += Triple(it, tab.title, "")
                }
            }
        }
        for ((d, m) in c.domains.moves) {
            if (m.phase == MovePhase.WORKING || m.phase == MovePhase.SET_NAMESERVERS || m.phase == MovePhase.CONFIRM_ORDER) {
                val sv = c.domains.serversOf(d).firstOrNull() ?: c.servers.firstOrNull() ?: continue
                out += Triple(sv, "Moving DNS · $d", m.message.take(60))
            }
        }
        // Task-file rows, unless a row above already shows the same job.
        for ((sid, list) in tasks) for (t in list) if (t.running) {
            c.servers.firstOrNull { it.id == sid }?.let { s ->
                if (out.none { it.second == t.title && it.first.id == sid }) out += Triple(s, t.title, t.step)
            }
        }
        return out
    }

    /** The percentage a running task file reports for this title, if any. */
    fun pctOf(s: Server, title: String): Int? =
        tasks[s.id].orEmpty().firstOrNull { it.running && it.title == title }?.pct

    /** Finished work with its server: unseen task tabs, then finished
     *  task files that were not dismissed. */
    fun finished(): List<Pair<Server, String>> {
        val a = c.tasksUnseen().mapNotNull { t ->
            c.servers.firstOrNull { it.id == t.serverId }?.let { it to t.title }
        }
        val b = finishedSeen.values.filter { dismissed[it.id] != true }.mapNotNull { t ->
            c.servers.firstOrNull { it.id == t.serverId }?.let { it to t.title }
        }
        return a + b
    }

    /** Clear every finished row, across both sources. */
    fun dismissFinished() {
        // Dismissed tasks stay in finishedSeen and are hidden through the dismissed map.
        finishedSeen.values.forEach { dismissed[it.id] = true }
        c.tasksUnseen().forEach { it.unseen = false }
    }

    /**
     * A JSON null, the string "null", a missing key and a non-primitive value all become "".
     */
    private fun JsonObject.s(k: String): String =
        (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }.orEmpty()
}
