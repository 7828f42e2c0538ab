/*
 * Builds the action rows of an app's sheet in Compose. AppSheetActions decides which rows appear
 * and derives each row's progress, error and enabled state from the shared doing, last and result
 * values passed in. ActionRow turns each row into an SRow with an optional pill button. Restart
 * and Update only store a key in ask for the caller to act on, while the other rows call the
 * controller or hub directly.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AppHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AppUpdate
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.model.Server

/**
 * The things one can do with an app, as rows: manage, admin page, guide, restart, update, back up,
 * move and logs.
 */
@Composable
internal fun AppSheetActions(
    controller: Controller, server: Server, hub: AppHub, app: String, title: String,
    doing: String?, result: String?, ask: MutableState<String?>,
    appUpdate: AppUpdate?, logs: LogView?, logBusy: Boolean, scope: CoroutineScope, last: String?,
) {
    // The Manage row appears when the pairing knows a panel address for the server or the server
    // has a non-blank webUrl.
    val managed = controller.pair.panelAddress(server) != null || !server.webUrl.isNullOrBlank()
    if (managed) {
        ActionRow(
            icon = LpIcons.external, title = "Manage",
            subtitle = "Its page in ZalvoTix: settings, addresses and more",
            first = true, progress = null, error = null,
            action = "Manage", enabled = true, style = PillStyle.TONAL,
        ) {
            // hub.close() runs before the panel is opened at the app's "/app/$app" path.
            hub.close()
            controller.openPanel(server, "/app/$app")
        }
    }
    // The app's own admin page, when it has one.
    WebLinks.appAdmin(controller, server, app)?.let { url ->
        ActionRow(
            icon = LpIcons.sliders, title = "Admin page",
            subtitle = "$title's own settings, on its own page",
            first = false, progress = null, error = null,
            action = "Open", enabled = true, style = PillStyle.OUTLINED,
        ) { controller.openUrl(url) }
    }
    // A link to its page in the ZalvoTix guide, when there is one.
    val guide = AppGuide.url(app)
    // Only one row is marked first. Manage takes it when managed. Otherwise Guide takes it if a
    // guide URL exists, and otherwise Restart does. The Admin page row never takes it.
    guide?.let { guide ->
        ActionRow(
            icon = LpIcons.book, title = "Guide", first = !managed,
            subtitle = "How to use $title, in the ZalvoTix guide",
            progress = null, error = null,
            action = "Open", enabled = true, style = PillStyle.OUTLINED,
        ) { controller.openUrl(guide, app = true) }
    }
    // Progress is matched by its exact label. Enabled also needs doing == null, so any running
    // action disables Restart, Update and Back up. Errors show only on the row whose key equals
    // last.
    val restarting = doing == "Restarting…"
    ActionRow(
        icon = LpIcons.refresh, title = "Restart", first = !managed && guide == null,
        subtitle = "It is away for a moment while it starts again",
        progress = if (restarting) doing else null,
        error = if (last == "restart") result else null,
        action = "Restart", enabled = !restarting && doing == null, style = PillStyle.TONAL,
    ) { ask.value = "restart" }

    // With an update, the subtitle falls back per side. For example, current "1.2" and available
    // null gives "1.2 → newer". With no update, action is null, so the row shows "Up to date" and
    // has no button.
    val up = appUpdate
    val updating = doing == "Updating…"
    ActionRow(
        icon = LpIcons.update, title = "Update",
        subtitle = if (up != null) "${up.current ?: "now"} → ${up.available ?: "newer"}" else "Up to date",
        first = false,
        progress = if (updating) doing else null,
        error = if (last == "update") result else null,
        action = if (up != null) "Update" else null,
        enabled = !updating && doing == null,
    ) { ask.value = "update" }

    // Backup starts straight away through hub.backUp, without going through ask.
    val backingUp = doing == "Backing up…"
    ActionRow(
        icon = LpIcons.download, title = "Back up now",
        subtitle = hub.backupLine(server, app) ?: "Makes a backup of this app now",
        first = false,
        progress = if (backingUp) doing else null,
        error = if (last == "backup") result else null,
        action = "Back up", enabled = !backingUp && doing == null,
    ) { hub.backUp(server, app) }

    // The vault move rows sit between Back up and Logs and receive hub::close.
    VaultMoveRows(controller, server, app, close = hub::close)

    // loadLogs is launched in the given scope. Only logBusy disables this row; doing has no effect
    // on it.
    ActionRow(
        icon = LpIcons.list, title = "Logs",
        subtitle = logs?.let { "${it.total} lines read" } ?: "What it said lately, in plain words",
        first = false,
        progress = if (logBusy) "Reading…" else null,
        error = null,
        action = if (logs == null) "Read" else "Read again", enabled = !logBusy,
        style = PillStyle.OUTLINED,
    ) { scope.launch { hub.loadLogs(server, app) } }

}

/**
 * One action of the app sheet: its [subtitle] gives way to the [progress] line while the action
 * runs and to its [error] once it failed. Without an [action] label the row has no button.
 */
@Composable
private fun ActionRow(
    icon: ImageVector, title: String, subtitle: String?, first: Boolean = false,
    progress: String? = null, error: String? = null, action: String?, enabled: Boolean = true,
    style: PillStyle = PillStyle.PRIMARY, onClick: () -> Unit,
) {
    // Text priority is progress, then error, then subtitle. The text is red only when an error
    // shows with no progress. For example, progress "Reading…" with an error stays cyan.
    SRow(icon, title, progress ?: error ?: subtitle, first, if (progress == null && error != null) Lp.red else Lp.cyan,
        chip = if (action == null) null else ({
            // The button shows busy while a progress line is set.
            PillButton(action, null, onClick, Modifier, style, enabled, compact = true, busy = progress != null)
        }))
}
