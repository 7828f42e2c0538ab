/*
 * Draws one server's row in a bulk storage-box sheet with Compose: a leading tick box or status
 * icon, the server name, a status line, an optional linked-copy line, a Remove button, progress
 * steps and backup options. Each recomposition reads the shared BulkRow together with the hub's
 * bulkRunning, bulkDone, busy, steps, links and outsideCopy. The row writes back only row.ticked
 * and the removing state. Before a run the leading slot is a tick box; once a run starts or
 * finishes it becomes a status icon. Pressing Remove puts this row into removing for the caller to
 * handle.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.storagebox.StorageBoxNames

/** One server's row in the bulk sheet: tick box or status, notes, removal, steps and backup options. */
internal class StorageBoxBulkSheetEntry(
    private val row: StorageBoxHub.BulkRow,
    private val hub: StorageBoxHub,
    private val moved: Server?,
    private val why: String?,
    private val kept: Boolean,
    private val isBs: Boolean,
    private val controller: Controller,
    private val removing: MutableState<StorageBoxHub.BulkRow?>,
) {
    /**
     * Builds the whole row on each recomposition; the scope parameter is never read and everything
     * is laid out inside its own Row.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val working = row.state == StorageBoxHub.BulkState.WORKING
            // The order of the branches matters: a started or finished run overrides moved and
            // why, so every row shows status then, even a moved one.
            when {
                hub.bulkRunning || hub.bulkDone -> Box(
                    Modifier.size(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // States other than WORKING, DONE and FAILED leave the fixed 24dp box empty,
                    // so names stay aligned with the rows that do show an icon.
                    when (row.state) {
                        StorageBoxHub.BulkState.WORKING -> LoadingDot(size = 18.dp)
                        StorageBoxHub.BulkState.DONE -> Icon(
                            LpIcons.checkCircle,
                            null,
                            Modifier.size(22.dp),
                            tint = Lp.green,
                        )
                        StorageBoxHub.BulkState.FAILED -> Icon(
                            LpIcons.warn,
                            null,
                            Modifier.size(22.dp),
                            tint = Lp.red,
                        )
                        else -> {}
                    }
                }
                // A moved row gets only a small spacer and no tick box, so it cannot be picked for
                // the run.
                moved != null -> Spacer(Modifier.width(4.dp))
                else -> Checkbox(
                    checked = row.ticked && why == null,
                    onCheckedChange = remember(row) { { row.ticked = it } },
                    enabled = why == null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Lp.cyan,
                        uncheckedColor = Lp.muted,
                    ),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                OneLine(row.server.name, MaterialTheme.typography.bodyLarge)
                // Picks the first match: note, then moved, then working, then why, then the
                // default. For example, a server that is not BS, has no note and no why reads "Own
                // folder /" plus StorageBoxNames.folderFor of its name.
                val sub = when {
                    row.note.isNotBlank() -> row.note
                    moved != null -> "Moved to ${moved.name}" +
                        if (kept) ". Its folder is kept" else ""
                    working -> "Working…"
                    else -> why ?: if (isBs) "LibreBackup"
                    else "Own folder /${StorageBoxNames.folderFor(row.server.name)}"
                }
                Text(
                    sub,
                    color = when {
                        // Failure red wins over every other colour; amber applies only when why is
                        // set, there is no note and the row is not moved.
                        row.state == StorageBoxHub.BulkState.FAILED -> Lp.red
                        why != null && row.note.isBlank() && moved == null -> Lp.amber
                        row.state == StorageBoxHub.BulkState.DONE -> Lp.green
                        else -> Lp.muted
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // Linked outside copy of this server, with its last backup time when known.
                if (moved == null && hub.outsideCopy(row.server) != null && !working && row.note.isBlank()) {
                    val linkedNote = hub.outsideCopy(row.server)
                    val copy = hub.links[row.server.id]
                    val backedUp = copy?.remote?.lastBackupMs
                    val backupAt = if (copy != null && backedUp != null) {
                        ", last backup ${Fmt.ago(backedUp, controller.p.now())}"
                    } else {
                        ""
                    }
                    Text(
                        "Linked. $linkedNote$backupAt",
                        color = Lp.green,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Remove is offered only for rows whose folder was kept, while no bulk run is
                // going and nothing is busy for this server.
                if (kept && !hub.bulkRunning &&
                    hub.busy[row.server.id] == null
                ) {
                    VSpace(6)
                    // The click only records the row in removing; the caller acts on that state.
                    PillButton(
                        "Remove",
                        LpIcons.trash,
                        remember(row) { { removing.value = row } },
                        Modifier.fillMaxWidth(),
                        PillStyle.DANGER,
                    )
                }
                // Steps show while the row works and stay after a failure; a server with no steps
                // entry lists nothing.
                if (working || row.state == StorageBoxHub.BulkState.FAILED) {
                    for (step in hub.steps[row.server.id].orEmpty()) {
                        Text(
                            "• $step",
                            color = Lp.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The backup-copy text appears only for rows without a why and only before any run
                // has started or finished.
                if (why == null && !hub.bulkRunning &&
                    !hub.bulkDone
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Backups: copy ${row.server.name}'s backups here",
                            Modifier.weight(1f),
                            color = Lp.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The vault option's tick box is always unchecked and disabled, and its change
                // handler does nothing.
                if (why == null && !hub.bulkRunning &&
                    !hub.bulkDone
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = false, onCheckedChange = remember { {} }, enabled = false)
                        Text("Vault backup copy · Coming soon", color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
