/*
 * Draws one server as a row in a pick list: its icon, its name and host, and either a check mark
 * or a Pick button at the end. Tapping Pick writes an existing-server target with this server's id
 * into the shared restore hub. The row does not read the hub back; the caller decides which server
 * counts as picked and passes that in.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.ColumnScope

import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server

@Composable
internal fun ColumnScope.PickServerEntry(server: Server, picked: Boolean, hub: ServerRestoreHub) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(server, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left over by the icon and the end control,
        // so a long name is cut to one line rather than pushing the control off the row.
        Column(Modifier.weight(1f)) {
            Text(server.name,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong, fontWeight = FontWeight.SemiBold),
                maxLines = 1)
            Text(server.host, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        if (picked) {
            Icon(LpIcons.checkCircle, "Picked", Modifier.size(24.dp), tint = Lp.green)
        } else {
            // The hub holds a single target, so picking here replaces any earlier choice.
            PillButton("Pick", LpIcons.check, {
                hub.target = MoveTarget.Existing(server.id)
            }, Modifier, PillStyle.PRIMARY, compact = true)
        }
    }
}
