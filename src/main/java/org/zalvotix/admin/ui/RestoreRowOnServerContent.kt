package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerRestore
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import org.zalvotix.admin.app.Controller

/**
 * Content of the restore entry on a server: either the restore that is running for it,
 * or the offer to restore it from backups.
 */
@Composable
fun ColumnScope.RestoreRowOnServerContent(
    running: ServerRestore?,
    server: Server,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.refresh, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text all the width left after the badge and arrow, keeping the arrow
        // at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                if (running != null) "Restoring ${server.name}" else "Restore from backups",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong, fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                when {
                    running == null -> "Bring it back on a new server"
                    // Only the exact state "failed" offers the tap to resume; every other state,
                    // including ones not listed here, reads as still running.
                    running.state == "failed" -> "Stopped \u00b7 tap to carry on"
                    else -> "Carrying on by itself"
                },
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
        // Null content description: the arrow is decoration, so screen readers skip it.
        Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
    }
}

/** The restore entry on a server's page, in its own card: a tap opens the restore running for it, or offers one. */
@Composable
fun RestoreRowOnServer(c: Controller, s: Server) {
    val running = c.serverRestore.of(s.id)?.takeIf { it.state != "done" }
    LpCard(Modifier.clickable(role = Role.Button) { c.serverRestore.open(s) }) {
        RestoreRowOnServerContent(running, s)
    }
}
