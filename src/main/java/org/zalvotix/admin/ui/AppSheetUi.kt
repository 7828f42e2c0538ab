/*
 * Shows the management sheet for whichever app the controller's app hub has open. AppSheets looks
 * up the open entry's server and hands it to AppSheet, which reads tile metadata, health state,
 * update info and logs and lays them out as cards. Health maps are keyed by a "serverId:app"
 * string. The confirmation state is created in AppSheet, handed to AppSheetActions as `ask`, and
 * read by the dialogs at the end of AppSheet. ActionRow, AppSheetRowCard and AppSheetLogCard
 * render single rows and cards.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Server

/** Mount whichever app sheet the hub has open. */
@Composable
fun AppSheets(c: Controller) {
    // Nothing is drawn while no sheet is open.
    val open = c.apps.open ?: return
    val server = c.servers.firstOrNull { it.id == open.serverId }
    // If the open entry's server is no longer in the controller's list, the hub is closed so the
    // stale entry is dropped, and nothing is drawn.
    if (server == null) {
        c.apps.close()
        return
    }
    AppSheet(c, server, open.app)
}

/**
 * The one place an app is managed, in one column: status, controls, errors, mail checks and the log,
 * with a confirmation before a restart or an update.
 */
@Composable
private fun AppSheet(c: Controller, s: Server, app: String) {
    val hub = c.apps
    val scope = rememberCoroutineScope()
    // Key into the health maps: server id "a1" with app "mail" gives "a1:mail".
    val k = "${s.id}:$app"

    val meta = c.pair.tiles[s.id]?.firstOrNull { it.app == app }
    // Falls back to HealthView.pretty when there is no tile for the app or its title is blank.
    val title = meta?.title?.takeIf { it.isNotBlank() } ?: HealthView.pretty(app)
    // Services are searched before apps, so the first row whose id matches the app wins.
    val row = c.health.doc(s)?.let { d -> (HealthView.services(d) + HealthView.apps(d)).firstOrNull { it.id == app } }
    val busy = c.health.working[k]
    val result = c.health.results[k]
    val where = c.health.lastAction[k]
    val update = hub.updateOf(s, app)
    // Keyed on app, so a pending confirmation and the log toggle reset when another app opens. The
    // state object is passed down as `ask`, so setting it there opens a dialog below.
    val confirmState = remember(app) { mutableStateOf<String?>(null) }     // "restart" | "update"
    var confirm by confirmState
    val showLog = remember(app) { mutableStateOf(false) }
    val logs = hub.logsOf(s, app)
    val logLoading = hub.busy(s, app)

    LpSheet(
        title = title, sub = s.name, onClose = { hub.close() },
        lead = if (hasAppIcon(s.id, app)) ({ ServerAppIcon(s.id, app, 36.dp) {} }) else null,
    ) {
        // Status
        row?.let { LpCard { AppSheetRowCard(it) } }

        // Controls
        LpCard {
            AppSheetActions(
                controller = c, server = s, hub = hub, app = app, title = title,
                doing = busy, result = result, ask = confirmState, appUpdate = update,
                logs = logs, logBusy = logLoading, scope = scope, last = where,
            )
        }

        // A hub error for this app shows as an amber note between the controls and the mail
        // checks.
        hub.errorOf(s, app)?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

        // Mail checks
        if (c.hostCheck.isMailApp(app)) {
            MailAppChecks(c, s)
        }

        // Log
        if (logs != null) { LpCard { AppSheetLogCard(logs, showLog) } }
    }

    VaultMoveAsk(c)
    // Each confirm button clears the pending value before calling the hub, and dismissing only
    // clears it. Any other value shows no dialog.
    when (confirm) {
        "restart" -> ConfirmDialog(
            "Restart $title?",
            "$title on ${s.name} stops and starts again. It is away for a moment.",
            "Restart", { confirm = null; hub.restart(s, app) }, { confirm = null })
        "update" -> ConfirmDialog(
            "Update $title?",
            "A snapshot is taken first and rolled back if the new version does not come up. $title is " +
                "away while it updates.",
            "Update", { confirm = null; hub.update(s, app) }, { confirm = null })
    }
}

/** One labelled action row: an icon, title + subtitle, the button or progress beside it, and the
 * last result below. */
@Composable
private fun ActionRow(
    icon: ImageVector, title: String, sub: String, first: Boolean,
    doing: String?, result: String?, button: String?, enabled: Boolean = true,
    style: PillStyle = PillStyle.TONAL, onClick: () -> Unit,
) {
    ListRowItem(
        icon, Lp.cyan, first,
        {
            // A running action's tag replaces the button. With both null, the slot stays empty.
            when {
                doing != null -> Tag(doing, Lp.cyan)
                button != null -> PillButton(button, null, onClick, Modifier, style, enabled)
            }
        },
    ) {
        OneLine(title, MaterialTheme.typography.bodyLarge)
        Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        result?.let {
            // A result containing "Unknown" or "Usage" is shown as a version requirement instead
            // of the raw text.
            val unknownAction = it.contains("Unknown", ignoreCase = true) || it.contains("Usage", ignoreCase = true)
            Text(
                if (unknownAction) "Needs ZalvoTix 0.10.58" else it,
                color = if (it.startsWith("Restarted") || it.startsWith("Updated") || it.startsWith("Backed up")) Lp.green else Lp.amber,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The app's status: its light, what the server says about it, and why when it is not well. */
@Composable
private fun AppSheetRowCard(row: org.zalvotix.admin.health.HealthRow) {
    CardTitle(rowIcon(row.id), lightWord(row.light), null)
    VSpace(8)
    Text(row.detail, color = lightTint(row.light), style = MaterialTheme.typography.bodyMedium)
    // The reason and waiting-for lines appear only when the server supplied them.
    row.reason?.let { Text(it, color = Lp.ink, style = MaterialTheme.typography.bodySmall) }
    row.waitingFor?.let { Text("Waiting for $it", color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
}

/** What the log said, in plain lines, with the raw text behind a toggle. */
@Composable
private fun AppSheetLogCard(logs: org.zalvotix.admin.health.LogView, showLog: androidx.compose.runtime.MutableState<Boolean>) {
    // With 3 error lines out of 120 the subtitle reads "3 of 120 lines were errors". With 0 it
    // reads "120 lines, no errors".
    CardTitle(LpIcons.list, "Log",
        if (logs.errorLines == 0) "${logs.total} lines, no errors" else "${logs.errorLines} of ${logs.total} lines were errors")
    VSpace(8)
    // Findings marked bad get an amber warning, the others a muted info icon. An empty list shows
    // one green all-clear note.
    if (logs.findings.isEmpty()) NoteLine("Nothing in it looks wrong.", Lp.green, LpIcons.checkCircle)
    logs.findings.forEach { f ->
        NoteLine(f.text, if (f.bad) Lp.amber else Lp.muted, if (f.bad) LpIcons.warn else LpIcons.infoCircle)
    }
    logs.lastError?.let {
        VSpace(6)
        Text("Last error: $it", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
    VSpace(8)
    // Flips the state that AppSheet remembers per app, so the raw log stays open across
    // recompositions until toggled or another app opens.
    QuietLink(if (showLog.value) "Hide the log" else "Show the log", LpIcons.file) { showLog.value = !showLog.value }
    if (showLog.value) InsetPanel {
        Text(logs.raw, color = Lp.ink, style = MaterialTheme.typography.bodySmall.copy(
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace))
    }
}
