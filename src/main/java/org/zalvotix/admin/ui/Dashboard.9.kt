package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

// Lists up to four backup-server people for a server, each row opening the
// backups section, with a note for any extra people.

@Composable
private fun BsUsersExtra(c: Controller, s: Server) {
    val people = c.backupServers.people(s)
    // Returns before the Column so a server with no people adds no empty block to the layout.
    if (people.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every row opens the same backups section whichever person is tapped.
        people.take(4).forEach { p ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) { c.openSection(s, ServerSection.BACKUPS) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A null description keeps the decorative icon out of accessibility; the name text
                // is what gets read.
                Icon(LpIcons.user, null, Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                // The weight gives the name all width left after the icon and role label, so a
                // long name is cut to one line with an ellipsis and never pushes the label off the
                // row.
                Text(bsPersonName(p), style = MaterialTheme.typography.bodyMedium,
                    color = Lp.ink, modifier = Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Anyone who is not the owner is labelled Admin.
                Text(if (p.isOwner) "Owner" else "Admin", style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint)
            }
        }
        // Counts only the people beyond the four rows, so six people show "and 2 more". Exactly
        // four people show no note.
        if (people.size > 4) Text("and ${people.size - 4} more",
            style = MaterialTheme.typography.bodySmall, color = Lp.faint,
            modifier = Modifier.padding(start = 4.dp))
    }
}
