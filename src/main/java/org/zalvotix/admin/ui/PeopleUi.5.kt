package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A note line. With no note it invites one; with a note it previews it.
 * Whole line is tappable to edit.
 */
@Composable
fun NoteLineButton(note: String?, onEdit: () -> Unit) {
    // Padding comes before clickable, so the 4dp top gap is not part of the tap area.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable(role = Role.Button, onClick = onEdit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LpIcons.notes, null, modifier = Modifier.size(15.dp),
            tint = if (note != null) Lp.cyan else Lp.faint,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            note ?: "Add a note",
            color = if (note != null) Lp.muted else Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Bottom sheet for a manager's private note the admin never sees. Save / remove / cancel. */
@Composable
fun ManagerNoteSheet(
    current: String?,
    onSave: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on current, so the field reseeds whenever a different note is passed in; null starts
    // it empty.
    var text by remember(current) { mutableStateOf(current.orEmpty()) }
    Column(
        modifier = Modifier.fillMaxWidth().background(Lp.tabBg)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Manager note", fontFamily = Space,
            color = Lp.cyan, fontWeight = FontWeight.Bold)
        Text("Only you see this, never the admin or the person it's about.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp))
        LpTextField(value = text, label = "Note", onChange = { text = it },
            placeholder = "e.g. off sick Thursday")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Remove is offered only when a non-blank note already exists.
            if (!current.isNullOrBlank()) {
                Text("Remove", color = Lp.negative,
                    modifier = Modifier.clickable {
                        // The value is handed back before the sheet is closed.
                        onSave(null)
                        onDismiss()
                    }.padding(horizontal = 12.dp, vertical = 14.dp),
                    style = MaterialTheme.typography.labelLarge)
            }
            // Cancel discards edits, because text leaves this sheet only through onSave.
            Text("Cancel", color = Lp.muted,
                modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 12.dp, vertical = 14.dp),
                style = MaterialTheme.typography.labelLarge)
            // Trims before saving, so "  off sick  " is saved as "off sick". A blank or
            // whitespace-only entry is saved as null, the same as Remove.
            LpPrimaryButton("Save note", onClick = {
                val cleaned = text.trim()
                onSave(cleaned.ifBlank { null })
                onDismiss()
            }, modifier = Modifier.heightIn(min = 48.dp))
        }
    }
}
