package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

fun tidyTime(sec: Long, nowMs: Long, offsetMs: Long): String {
    // floorDiv rounds toward negative infinity, so instants before the epoch fall on the right
    // day: -1 ms gives day -1, not 0.
    val day = Math.floorDiv(sec * 1000L + offsetMs, 86_400_000L)
    val today = Math.floorDiv(nowMs + offsetMs, 86_400_000L)
    // floorMod keeps the time of day within 0..86_399_999 ms even when the shifted instant is
    // negative.
    val wall = Math.floorMod(sec * 1000L + offsetMs, 86_400_000L)
    // For example, 45_900_000 ms is 765 minutes, which gives "12:45".
    val t = (wall / 60_000L).let { "%02d:%02d".format(it / 60, it % 60) }
    return when {
        day == today -> "Today $t"
        day == today - 1 -> "Yesterday $t"
        else -> "${moveDate(sec * 1000L + offsetMs)} $t"
    }
}

// Offset of the default time zone at the controller's current time; 0 if it cannot be read.
private fun tz(c: Controller): Long = try {
    TimeZone.getDefault().getOffset(c.p.now().toLong()).toLong()
} catch (e: Throwable) {
    0L
}

// --- Screen --------------------------------------------------------------------------------

@Composable
fun TidyScreen(c: Controller, serverId: String) {
    val hub = c.tidy
    val server = c.servers.firstOrNull { it.id == serverId }
    // An unknown server id sends the user Home and draws nothing.
    if (server == null) { c.screen = Screen.Home; return }
    val v = hub.views[serverId]
    LaunchedEffect(serverId) { if (hub.views[serverId] == null) hub.open(server) }
    Column(Modifier.fillMaxSize()) {
        Page {
            val suffix = v?.bsServer?.let { " · with ${it.name}" } ?: ""
            Header(
                "Tidy backups", server.name + suffix,
                {
                    // A finished run's result is dropped on leaving; it is kept while a tidy is
                    // still running.
                    if (!hub.tidying(serverId)) hub.runs.remove(serverId)
                    c.goBack()
                },
                LpIcons.drive,
            )
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { TidyBody(c, server, v) }
        }
    }
}
