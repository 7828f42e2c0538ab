/*
 * Draws one quick-command row: a terminal badge, then the label and a single line of command text,
 * then a trash button. The button builds the server's command list without this entry and passes
 * it to save along with the controller. The row keeps no state of its own.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.QuickCommand
import org.zalvotix.admin.model.Server

@Composable
fun ColumnScope.QuickCommandEntryContent(controller: Controller, server: Server, command: QuickCommand) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconBadge(LpIcons.terminal, Lp.Cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight makes this column fill the leftover width, which keeps the delete button at
        // the right end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(command.label, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            OneLine(command.command, MaterialTheme.typography.bodySmall, Lp.Faint)
        }
        // Removes this command from the server's saved quick commands
        val delete = remember(controller, server, command) { {
            // The minus builds a new collection and leaves server unchanged. If the saved list
            // holds two equal entries, only the first is dropped.
            save(controller, server, server.quickCommands - command)
        } }
        TouchIconButton(delete) {
            // The icon's content description includes the label, so screen readers can tell the
            // delete buttons of different rows apart.
            QuickCommandIcon(command)
        }
    }
}

/** The delete mark on a quick command's row. */
@Composable
private fun QuickCommandIcon(command: QuickCommand) =
    androidx.compose.material3.Icon(LpIcons.trash, contentDescription = "Remove ${command.label}", tint = Lp.muted)
