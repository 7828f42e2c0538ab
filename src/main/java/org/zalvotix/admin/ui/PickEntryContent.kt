/*
 * Lays out one row for a server: icon, a text column with name and status, then a compact Pick
 * button whose click passes the server to the hub's pickLost.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.KeptState
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server

/** Row for a server that isn't answering: "Pick" hands it to the restore hub. */
@Composable private fun ColumnScope.PickEntryContent(server: Server, hub: ServerRestoreHub, kept: KeptState?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(server, 36.dp); Spacer(Modifier.width(12.dp))
        // Weight 1f gives this column all width left after the icon, spacers and button, so the
        // button stays at the row's end and a long name is cut to one line.
        Column(Modifier.weight(1f)) {
            Text(server.name, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            // A null kept, or any kind other than KEPT, leaves just "Not answering".
            Text("Not answering" + if (kept?.kind == KeptState.Kind.KEPT) " · backup keys kept" else "",
                color = Lp.amber, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Pick", LpIcons.check, { hub.pickLost(server) }, Modifier, PillStyle.PRIMARY, compact = true)
    }
}
