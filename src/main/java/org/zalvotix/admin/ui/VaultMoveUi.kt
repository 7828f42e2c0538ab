/*
 * Shows, from the Controller's vaultMove hub, the offer, confirmation and progress of a move that
 * copies a server's passwords between two vault apps. VaultMoveRows offers a Move button that
 * calls ask. VaultMoveAsk shows a dialog while the hub's asking value is set, and either dismisses
 * it or calls start. VaultMoveScreen then shows the hub's run for one server through
 * VaultMoveBody, which picks a heading by outcome and lists the steps. hub.leave() is called from
 * the back arrow, from Done and when the screen is disposed.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.VaultMoveCli
import org.zalvotix.admin.app.VaultMoveRun
import org.zalvotix.admin.model.Server

@Composable
fun VaultMoveScreen(c: Controller, serverId: String) {
    // If no server in the controller's list has this id, the screen switches to Home and returns
    // before anything is drawn.
    val server = c.servers.firstOrNull { it.id == serverId } ?: run { c.screen = Screen.Home; return }
    val hub = c.vaultMove
    // Keyed on serverId, so hub.leave() also runs when this screen leaves composition or the id
    // changes, not only through the back arrow or Done.
    DisposableEffect(serverId) { onDispose { hub.leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            // The title names the run's target only while the hub holds a run; otherwise it reads
            // "Move passwords".
            Header(hub.run?.let { "Move to ${it.d.toName}" } ?: "Move passwords",
                server.name, { hub.leave(); c.goBack() }, LpIcons.libreVault)
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // A run whose serverId differs from this screen's id is passed as null, so another
                // server's progress is never shown here and the idle state appears instead.
                VaultMoveBody(c, hub.run?.takeIf { it.serverId == serverId })
            }
        }
    }
}

@Composable
fun ColumnScope.VaultMoveBody(c: Controller, run: VaultMoveRun?) {
    // With no run, the body is just the idle notice and a Done button that goes back.
    if (run == null) {
        // No run for this server.
        PageState(null, "Nothing is happening",
            "Open Vaultwarden or LibreVault server on a server and choose a move to start.",
            Lp.cyan)
        PillButton("Done", LpIcons.check, { c.goBack() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        return
    }

    val d = run.d
    // NONE means the run is still going. DONE and ALREADY are green, and every other outcome is
    // amber with the hub's message as the body.
    when (run.outcome) {
        VaultMoveRun.Outcome.NONE -> PageState(
            null, "Moving to ${d.toName}…",
            "The passwords on ${run.serverName} are being copied from ${d.fromName}. " +
                   "If anything fails, everything goes back. Nothing is deleted on either side.",
            Lp.cyan)
        VaultMoveRun.Outcome.DONE -> PageState(
            null, "Moved to ${d.toName}", run.message, Lp.green)
        VaultMoveRun.Outcome.ALREADY -> PageState(
            null, "Already moved", run.message, Lp.green)
        VaultMoveRun.Outcome.ROLLED_BACK -> PageState(
            null, "Stopped · nothing was changed", run.message, Lp.amber)
        VaultMoveRun.Outcome.REFUSED -> PageState(
            null, "Not moved", run.message, Lp.amber)
        VaultMoveRun.Outcome.OLD -> PageState(
            null, "This server needs an update", run.message, Lp.amber)
        VaultMoveRun.Outcome.UNKNOWN -> PageState(
            null, "Check where it stands", run.message, Lp.amber)
    }

    // Every step of the run so far.
    if (run.steps.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.list, "Steps",
                if (run.total > 0) "${run.steps.size} of ${run.total}" else "In this order")
            Spacer(Modifier.height(Dim.headerGap))
            run.steps.forEachIndexed { index, step ->
                val last = index == run.steps.lastIndex
                // Only the last step is marked, and only when the run ended without success.
                val isFailedStep = last && run.finished &&
                    run.outcome != VaultMoveRun.Outcome.DONE &&
                    run.outcome != VaultMoveRun.Outcome.ALREADY
                // Only the last step can spin, and only while the run is still running, so all
                // earlier steps show a green tick.
                val working = last && run.running
                // Only the first row gets true here.
                EntryBox(index == 0) {
                    VaultMoveStep(failed = isFailedStep,
                        working = working,
                        text = step)
                }
            }
        }
    }

    // What was on the target before it, kept where it can be found again.
    run.keptData?.let { kept ->
        LpCard {
            // Shown only when keptData is non-null; the text names the place the hub reports.
            NoteLine("${d.toName}'s own data from before was kept in $kept.",
                Lp.cyan, LpIcons.infoCircle)
        }
    }

    // Done appears only once the run has finished, and it leaves the hub before going back.
    if (run.finished) {
        PillButton("Done", LpIcons.check,
            { c.vaultMove.leave(); c.goBack() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/**
 * One row offering a move, or nothing at all.
 *
 * It renders nothing unless the app has a move direction and the hub allows a
 * move for this server.
 */
@Composable
fun VaultMoveRows(c: Controller, s: Server, app: String, close: () -> Unit) {
    // Nothing is drawn when the app has no move direction or the hub refuses a move for this
    // server.
    val direction = VaultMoveCli.directionOf(app) ?: return
    if (!c.vaultMove.canMove(s, app)) return
    ListRowItem(LpIcons.libreVault, Lp.cyan, false, {
        // The button is disabled while the hub is busy; tapping it calls ask, and the dialog in
        // VaultMoveAsk appears once the hub's asking value holds a server and app.
        PillButton("Move", null, { c.vaultMove.ask(s, app) }, Modifier,
            PillStyle.TONAL, !c.vaultMove.busy)
    }) {
        // Only the exact app name "librevault" gets "Move back to Vaultwarden"; any other app with
        // a direction reads "Move to LibreVault".
        OneLine(if (app == "librevault") "Move back to Vaultwarden" else "Move to LibreVault",
            MaterialTheme.typography.bodyLarge)
        Text("Copy the passwords to ${direction.toName}; nothing is deleted",
            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The confirmation dialog for the move the hub is asking about; renders nothing
 * when nothing is being asked.
 */
@Composable
fun VaultMoveAsk(c: Controller) {
    // asking is destructured into the server and app; a null value draws no dialog.
    val (server, app) = c.vaultMove.asking ?: return
    // An app without a direction also draws no dialog, even while asking is set.
    val direction = VaultMoveCli.directionOf(app) ?: return
    LpDialog(
        "Move to ${direction.toName}?",
        { c.vaultMove.dismiss() },
        { PillButton("Move", null, { c.vaultMove.start(server, app) }, Modifier, PillStyle.PRIMARY) },
    ) {
        Facts("${direction.toName} on ${server.name} must have no accounts yet. " +
            "${direction.fromName} is backed up first, then stopped (not removed) while " +
            "its data is copied. If anything fails it is started again and nothing moves. " +
            "Nothing is deleted on either side.")
    }
}

/** One step of a vault move: a spinner while [working], a red warning when [failed], else a green tick, then the step's label. */
@Composable
private fun VaultMoveStep(failed: Boolean, working: Boolean, text: VaultMoveRun.Step) {
    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // working is tested before failed, so a last step that is both still shows the spinner.
        when {
            working -> androidx.compose.material3.CircularProgressIndicator(
                Modifier.size(16.dp), color = Lp.cyan, strokeWidth = 2.dp,
            )
            failed -> androidx.compose.material3.Icon(LpIcons.warn, null, Modifier.size(16.dp), tint = Lp.red)
            else -> androidx.compose.material3.Icon(LpIcons.check, null, Modifier.size(16.dp), tint = Lp.green)
        }
        Spacer(Modifier.width(10.dp))
        // The label turns red for a failed step and uses the normal ink colour otherwise.
        Text(text.label, color = if (failed) Lp.red else Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
