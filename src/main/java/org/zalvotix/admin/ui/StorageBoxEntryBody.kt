package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox

// Row for one storage box: its name and details, and a button to use it for this server's backups.
internal class StorageBoxEntryBody(
    private val bsHere: Boolean,
    private val otherBs: Boolean,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val hub: StorageBoxHub,
    private val server: Server,
    private val box: StorageBox,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all the width left over, so the button stays at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the username, then to a fixed label.
                OneLine(box.name.ifBlank { box.username ?: "Storage box" }, MaterialTheme.typography.bodyLarge)
                // Missing parts are skipped rather than shown empty. Username "u1" with location
                // "ab" gives "u1 · AB", and with all three null the line is empty.
                Text(
                    text = listOfNotNull(
                        box.username,
                        box.location?.uppercase(),
                        box.totalBytes?.let { BackupServerRead.size(it) },
                    ).joinToString(" · "),
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            PillButton(
                text = when {
                    // Order matters: when both flags are true, this label wins.
                    bsHere -> "Use storage box"
                    otherBs -> "Back up straight to the box"
                    else -> "Use for backups"
                },
                icon = LpIcons.download,
                onClick = { scope.storageBoxCardRun(error, storageBoxCardAction(hub, server, box)) },
                modifier = Modifier,
                style = PillStyle.POSITIVE,
                // Disabled while something blocks changes on this server.
                enabled = hub.blocker(server) == null,
            )
        }
    }
}

/** What a box's button does: use [box] for [server]'s backups. Returns why it failed, or null. */
private fun storageBoxCardAction(hub: StorageBoxHub, server: Server, box: StorageBox): suspend () -> String? =
    { hub.useForBackups(server, box.id) }

/** Runs [action] in this scope; the error it returns (or none) becomes [error]'s value. */
private fun CoroutineScope.storageBoxCardRun(error: MutableState<String?>, action: suspend () -> String?) {
    error.value = null
    launch { error.value = action() }
}
