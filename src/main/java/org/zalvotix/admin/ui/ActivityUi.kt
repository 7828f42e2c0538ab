/*
 * Compose UI for an activity area: a compact strip summing up tasks, and an Activity screen that
 * switches between notifications and tasks. Both read the controller's activity hub (running and
 * finished tasks, polled task lists, progress) and its notices. ActivityTab.tasks and
 * ActivityFilter.server hold the shared selection. The strip sets ActivityTab.tasks before
 * changing the screen, and the screen reads it to pick the body and to decide whether to poll.
 * While Tasks is selected, a LaunchedEffect calls hub.refresh every 8 seconds, and TasksBody
 * merges polled and remembered finished tasks into at most 12 rows.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

/// Strip summing up the running or just finished tasks; tapping it opens the
/// Tasks page.
@Composable
fun TaskStrip(c: Controller) {
    val hub = c.activity
    // Re-check DNS moves whenever the phase of any move changes.
    val moves = c.domains.moves.values.map { it.phase }
    // LaunchedEffect compares keys by equality, so a new list holding the same phases in the same
    // order does not restart watchMoves.
    LaunchedEffect(moves) { hub.watchMoves() }

    val running = hub.running()
    val done = hub.finished()
    // The strip takes no space at all when there is nothing running and nothing finished to
    // report.
    if (running.isEmpty() && done.isEmpty()) return
    // Cyan while anything runs, and green once only finished tasks remain.
    val tone = if (running.isNotEmpty()) Lp.cyan else Lp.green
    val shape = RoundedCornerShape(16.dp)
    // On tap, the finished tasks are dismissed first, then the tab is set to tasks, and only then
    // does the screen switch.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .iconBoxFill(tone, shape)
            .clickable(role = Role.Button) { hub.dismissFinished(); ActivityTab.tasks = true; c.screen = Screen.Notices }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (running.isNotEmpty()) {
            // Only the first running entry is shown: its server and its title.
            val (s, t) = running.first()
            Icon(LpIcons.refresh, null, Modifier.size(18.dp).spin(true),
                tint = chipInk(tone, Look.palette))
            Spacer(Modifier.width(10.dp))
            // With three running tasks titled first "Backup", this reads "Backup · +2". With one
            // task, the server name replaces the count, as in "Backup · web1".
            Text(t + if (running.size > 1) " · +${running.size - 1}" else " · ${s.name}",
                modifier = Modifier.weight(1f), color = Lp.strong, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.muted)
        } else {
            val (_, t) = done.first()
            Icon(LpIcons.check, null, Modifier.size(18.dp),
                tint = chipInk(tone, Look.palette))
            Spacer(Modifier.width(10.dp))
            // Finished text never names a server, only the first title plus a count of the others.
            Text(t + if (done.size > 1) " · +${done.size - 1}" else "",
                modifier = Modifier.weight(1f), color = Lp.strong, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            // Own tap target: only dismisses the finished tasks, without opening the page.
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button) { hub.dismissFinished() },
                contentAlignment = Alignment.Center) {
                Icon(LpIcons.x, "Dismiss", Modifier.size(16.dp), tint = Lp.muted)
            }
        }
    }
}

@Composable
fun ActivityScreen(c: Controller) {
    val hub = c.activity
    // Read during composition, so the body and the polling effect follow any change made by the
    // strip or the picker.
    val tasks = ActivityTab.tasks

    // Polls every 8 seconds while the Tasks page is shown; the effect is
    // cancelled when the page changes or leaves the composition.
    LaunchedEffect(tasks) { if (tasks) while (true) { hub.refresh(); delay(8_000) } }

    // The unread count feeds both the header subtitle and the Notifications option label.
    val unread = c.notices.unread()

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Activity", if (unread > 0) "$unread new" else null,
                { c.screen = Screen.Home }, LpIcons.activity) {
                // Manual refresh; this works alongside the timed poll.
                IconButton(onClick = { c.activity.refresh() }) {
                    Icon(LpIcons.refresh, "Refresh")
                }
                // Which alerts fire, and pausing them.
                IconButton(onClick = { c.go(Screen.Alerts) }) {
                    // The bell icon shows whether alerts are paused.
                    Icon(if (c.notices.paused) LpIcons.bellOff else LpIcons.bell, "Alerts")
                }
            }

            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {

                // Notifications, then Tasks.
                val running = hub.running().size
                // The two options are keyed false and true, matching the Boolean
                // ActivityTab.tasks, which the picker writes back directly.
                DropRow(LpIcons.bell, null, "Show",
                    listOf(
                        PickOption(false, "Notifications" + if (unread > 0) " · $unread new" else "",
                            LpIcons.bell, "What your servers want you to know"),
                        PickOption(true, "Tasks" + if (running > 0) " · $running running" else "",
                            LpIcons.refresh, "What is running or has just run"),
                    ),
                    tasks, { ActivityTab.tasks = it })

                if (!tasks) {
                    // The server filter is offered only for notifications, and only when there are
                    // at least two servers to choose between.
                    val servers = c.notices.servers()
                    if (servers.size > 1) {
                        val current = ActivityFilter.server
                        DropRow(LpIcons.server, null, "Server",
                            listOf(PickOption("", "All servers", LpIcons.server)) +
                                servers.map { s ->
                                    PickOption(s.id, s.name, LpIcons.server) {
                                        Text(s.id, color = Lp.muted, fontSize = 12.sp)
                                    }
                                },
                            // A filter on a server that is no longer listed falls back to all servers.
                            current.takeIf { id -> servers.any { it.id == id } } ?: "",
                            { ActivityFilter.server = it })
                    }
                }

                if (tasks) TasksBody(c) else NoticesBody(c, ActivityFilter.server)
            }
        }
    }
}

/**
 * With bar set, a non-null pct draws a determinate bar (for example 40 gives 0.4 progress), and a
 * null pct draws an indeterminate one.
 */
@Composable
private fun TaskBox(icon: ImageVector, title: String, line: String, tail: @Composable () -> Unit,
                    bar: Boolean = false, pct: Int? = null, first: Boolean = false) {
    EntryBox(first, Modifier, true) {
        RowLayout(false, true,
            { Icon(icon, null, Modifier.size(18.dp)) },
            {
                Text(title, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(line, color = Lp.muted, fontSize = 12.sp)
                if (bar) {
                    if (pct != null) LinearProgressIndicator(progress = pct / 100f, modifier = Modifier.fillMaxWidth())
                    else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
        ) { tail() }
    }
}

@Composable
private fun TasksBody(c: Controller) {
    val hub = c.activity
    val running = hub.running()
    // Finished tasks from the latest poll plus those seen finishing before, each
    // paired with its server; tasks of unknown servers are left out, newest 12 kept.
    val polled = hub.tasks.entries.flatMap { (sid, l) ->
        l.filter { !it.running }.map { t -> c.servers.firstOrNull { s -> s.id == sid } to t }
    }.filter { it.first != null }
    // Remembered finished tasks whose id already appears in the poll are dropped, so each task is
    // listed once. The merged list is sorted by the finishedAt string in descending order and then
    // cut to the newest 12.
    val finished = (polled + hub.finishedSeen.values
        .filter { v -> polled.none { it.second.id == v.id } }
        .map { v -> c.servers.firstOrNull { it.id == v.serverId } to v })
        .filter { it.first != null }
        .sortedByDescending { it.second.finishedAt }
        .take(12)

    // Before the first load finishes, loadedAt is 0, so the title still says the servers are being
    // looked at instead of claiming nothing ran.
    if (running.isEmpty() && finished.isEmpty()) {
        StatusCard(
            tone = Tone.PLAIN,
            title = if (hub.loading || hub.loadedAt == 0L) "Looking at your servers" else "Nothing has run lately",
            icon = if (hub.loading) LpIcons.clock else LpIcons.check,
            infoTitle = "Tasks",
            info = "Tasks are read from each server's own task list over SSH, only while this page is open. A server this app can't log in to isn't listed.")
        return
    }

    if (running.isNotEmpty()) {
        SetupGroup(Tone.PLAIN, LpIcons.refresh, "Running", running.size) {
            // Each running entry carries server, title and current step, and a blank step is left
            // out of the subtitle, as in "web1 · copying".
            running.forEach { (s, t, step) ->
                TaskBox(LpIcons.refresh, t,
                    listOfNotNull(s.name, step.ifBlank { null }).joinToString(" · "),
                    { hub.pctOf(s, t)?.let { Text("$it%", color = Lp.muted, fontSize = 12.sp) } },
                    true, hub.pctOf(s, t))
            }
        }
    }
    if (finished.isNotEmpty()) {
        SetupGroup(Tone.GOOD, LpIcons.check, "Finished", finished.size) {
            finished.forEach { (s, t) ->
                val endedAt = t.finishedAt.take(16).replace('T', ' ')
                TaskBox(if (t.failed) LpIcons.alert else LpIcons.check,
                    t.title,
                    listOfNotNull(s!!.name, endedAt.ifBlank { null }).joinToString(" · "),
                    { if (t.failed) Icon(LpIcons.alert, null, Modifier.size(16.dp), tint = Lp.muted) })
            }
        }
    }
}
