package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestartReadiness
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

/** Why a server needs restarting, or null when it doesn't. */
fun restartWhy(c: Controller, s: Server): String? {
    val st = c.status[s.id] ?: return null
    if (!st.restartNeeded) return null
    // A set restart flag without a reason still yields null, so the text never reads "null".
    return "Restart needed · ${st.restartReason ?: return null}"
}

/** Jump to whatever must be fixed before the host can restart (a key
 *  unlock when the key is missing, otherwise Setup). */
private fun fixBeforeRestart(c: Controller, s: Server, r: RestartReadiness) {
    if (r.keyMissing) NeedsYou.fixUnlockKey(c, s) else c.openSection(s, ServerSection.SETUP)
}

/** Lists the in-flight tasks of one server, or of every server when s is null. */
@Composable
fun RunningTasksCard(c: Controller, s: Server?) {
    // Each run is paired with its server, because with s null the list mixes tasks from every
    // server.
    val runs = (if (s != null) listOf(s) else c.servers.toList()).flatMap { sv ->
        c.runningTasks(sv).map { sv to it }
    }
    // With nothing running, no card is drawn at all rather than an empty one.
    if (runs.isEmpty()) return

    LpCard {
        CardTitle(LpIcons.clock, "Running tasks",
            if (runs.size == 1) "1 task" else "${runs.size} tasks")
        runs.forEachIndexed { i, (server, run) ->
            EntryBox(i == 0) {
                runningTaskEntry(server, run)
            }
        }
    }
}
