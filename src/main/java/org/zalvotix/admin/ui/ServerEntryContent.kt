/*
 * Draws one server's row in the destination picker and lets the user pick it as the move target.
 * The row reads free space from the hub's free map, and a pick writes back to the hub's target.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.model.Server

/**
 * Contents of one pickable server in the destination picker: its icon, its name, a status line
 * and a button to pick it. The status line shows why the server can't be used, else its free
 * space, and the host only when no free space is known.
 */
internal class ServerEntryContent(
    private val server: Server,
    private val on: Boolean,
    private val hub: ServerMoveHub,
    private val busy: Boolean,
    private val fits: Boolean?,
) {
    /**
     * As a ColumnScope extension, this can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerIcon(server, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the name column whatever width the icon, spacers and trailing
            // control leave, so a long name wraps or ellipsizes instead of pushing the control
            // out.
            Column(Modifier.weight(1f)) {
                Text(
                    text = server.name.breakable(),
                    style = MaterialTheme.typography.bodyLarge
                        .copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // This is null when the hub has no free-space figure for this server id.
                val free = hub.free[server.id]
                // Branch order sets priority: with busy true and fits false, the row shows
                // "Already runs apps". A null fits counts as not too small.
                val (sub, subColor) = when {
                    busy -> "Already runs apps" to Lp.amber
                    fits == false -> "Too small" to Lp.amber
                    free != null -> "${bytesWords(free.toLong())} free" to Lp.faint
                    else -> server.host to Lp.faint
                }
                Text(sub, color = subColor, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            // A picked row shows a check mark in place of the Pick button.
            if (on) Icon(LpIcons.checkCircle, "Picked", tint = Lp.green, modifier = Modifier.size(24.dp))
            else {
                // Keyed on hub and server, the click lambda is kept across recompositions and
                // rebuilt only when either one changes.
                val choose = remember(hub, server) { { hub.target = MoveTarget.Existing(server.id) } }
                PillButton("Pick", LpIcons.check, choose, Modifier, PillStyle.PRIMARY, !busy, true)
            }
        }
    }
}
