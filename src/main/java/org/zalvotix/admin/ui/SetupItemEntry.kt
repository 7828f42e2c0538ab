package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.SetupItem

// One line of the setup checklist: a state icon, the title, the reason
// while the item isn't done, and a panel shortcut for to-do panel items.
@Composable
fun SetupItemEntry(item: SetupItem, controller: Controller, server: Server) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val st = when (item.state) {
            "done" -> StepStatus.Done()
            "skipped" -> StepStatus.Skipped
            else -> StepStatus.ToDo
        }
        Icon(stateIcon(st), null, Modifier.size(18.dp).padding(top = 2.dp), tint = stateTint(st))
        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text all width left over, so a chip stays pinned at the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.bodyMedium)
            // The reason is shown only while the item isn't done.
            if (item.state != "done") {
                // Skipped items keep showing their reason too.
                Text(item.why, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }
        }
        if (item.state == "todo") {
            // Only "panel" items get a shortcut; other kinds show no chip.
            when {
                // Panel items jump straight to the panel page this item points at.
                item.howKind == "panel" -> ActionChip("Open the panel", LpIcons.external) {
                    controller.openPanel(server, item.howPath)
                }
            }
        }
    }
}
