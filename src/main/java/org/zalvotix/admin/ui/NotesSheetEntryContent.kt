/*
 * Shows a server's note in a sheet with a read view and an edit view. Save passes the typed text
 * to the controller and then returns to the read view. The controller's result is not checked
 * before leaving.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** A server's note: shown as kept, Edit the note to change it; a server with none starts there. */
@Composable
fun NotesSheet(c: Controller, s: Server, close: () -> Unit) {
    // A blank note, including one that is all spaces, opens straight into editing; keyed on the
    // server id.
    var editing by remember(s.id) { mutableStateOf(s.notes.isBlank()) }
    // Re-seeded from the saved note whenever the mode flips, so each edit starts from what was
    // kept.
    var text by remember(s.id, editing) { mutableStateOf(s.notes) }
    LpSheet("Notes", s.name, onClose = close, icon = LpIcons.notes) {
        if (!editing) {
            // With a blank note the read view holds only the button.
            if (s.notes.isNotBlank()) EntryBox(true) { NotesSheetEntryContent(s) }
            PillButton("Edit the note", LpIcons.edit, { editing = true }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        } else {
            LpField("Note", text, { text = it }, singleLine = false, minLines = 4, placeholder = "Anything to remember about ${s.name}")
            PillButton("Save", LpIcons.check, { c.saveNotes(s.id, text); editing = false }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

@Composable
private fun ColumnScope.NotesSheetEntryContent(server: Server) {
    Text(
        server.notes,
        color = Lp.ink,
        style = MaterialTheme.typography.bodyLarge
    )
}
