package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

/**
 * The bell: what the servers want you to know, and the tasks that run or have just run (the
 * Activity page, opened on Tasks from the task strip).
 */
@Composable
fun NoticesScreen(c: Controller) {
    // Notices of every server are read when the page opens; the rail and the bell also read them first.
    LaunchedEffect(Unit) { c.notices.expireIfDue(); c.notices.loadAll() }
    ActivityScreen(c)
}

/**
 * Which alerts fire: per server, and per kind on this device (the notifications settings), with
 * a pause for all of them.
 */
@Composable
fun AlertsScreen(c: Controller) {
    val hub = c.notices
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Alerts", if (hub.paused) hub.pauseLabel() else null, { c.goBack() }, LpIcons.bell)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                PauseCard(c)
                val servers = hub.servers()
                if (servers.isNotEmpty()) RowsCard {
                    for (s in servers) SwitchRow(
                        LpIcons.server, s.name,
                        if (hub.alertsOn(s.id)) "Alerts on" else "Alerts off",
                        hub.alertsOn(s.id), { on -> hub.setAlerts(s.id, on) },
                    )
                }
                NotificationsPage(c)
                PillButton("Open notifications", LpIcons.bell, { c.screen = Screen.Notices },
                    style = PillStyle.OUTLINED)
            }
        }
    }
}

/** Pauses every alert for a while, or resumes them. */
@Composable
private fun ColumnScope.PauseCard(c: Controller) {
    val hub = c.notices
    val picking = remember { mutableStateOf(false) }
    if (hub.paused) {
        ActionRow(LpIcons.bellOff, "Alerts paused", hub.pauseLabel(), "Resume", LpIcons.bell, { hub.resume() })
        return
    }
    ActionRow(LpIcons.bell, "Pause alerts", "Quiet for a while; they come back by themselves",
        "Pause", LpIcons.pause, { picking.value = true }, PillStyle.OUTLINED)
    if (picking.value) OptionsSheet("Pause alerts", null, listOf(
        MenuItem(LpIcons.clock, "For an hour", null) { hub.pauseFor("hour") },
        MenuItem(LpIcons.calendar, "Until tomorrow morning", null) { hub.pauseFor("morning") },
        MenuItem(LpIcons.calendar, "For a week", null) { hub.pauseFor("week") },
    )) { picking.value = false }
}
