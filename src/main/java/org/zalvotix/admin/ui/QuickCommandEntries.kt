/*
 * Lists the user's own quick commands as tappable rows, each drawn by QuickCommandEntryContent. A
 * tap only stores a QuickCmd in the shared confirm state, so nothing in this function runs the
 * command itself.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.QuickCommand
import org.zalvotix.admin.model.Server

@Composable
fun ColumnScope.QuickCommandEntries(
    mine: List<QuickCommand>,
    login: String,
    confirm: MutableState<QuickCmd?>,
    controller: Controller,
    server: Server,
) {
    mine.forEachIndexed { i, q ->
        // Tapping an entry asks for confirmation before running it
        val tap = remember(q, login) { {
            confirm.value = QuickCmd(
                LpIcons.terminal, q.label, q.command, q.command,
                QcKind.CHANGE, "Your own", "This runs your command as $login:\n${q.command}",
            )
        } }
        // The third argument is false only for the first entry: index 0 gives false, index 2 gives
        // true.
        EntryBox(false, Modifier.clickable(role = Role.Button, onClick = tap), i > 0) {
            QuickCommandEntryContent(controller, server, q)
        }
    }
}
