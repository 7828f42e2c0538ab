/*
 * Draws one SSH name row for a server, switching between an edit form and a read-only line with
 * chips and actions, driven by state shared with the caller. The edit form is open only while
 * editing holds this row's name. Save sends the old name and the typed text to hub.rename and
 * stores the result in error. A null result closes the form; any other value leaves it open.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.SshNamesHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName

/**
 * Every state holder is passed in, so sibling rows sharing them can have at most one row in edit
 * mode.
 */
internal class SshNameRowContent(
    private val sshName: SshName,
    private val editText: MutableState<String>,
    private val editing: MutableState<String?>,
    private val error: MutableState<String?>,
    private val hub: SshNamesHub,
    private val server: Server,
) {
    @Composable
    operator fun invoke(listRowItem: ColumnScope) {
        // This is both the key compared against editing and the old name handed to rename.
        val name = sshName.name
        // The row being edited shows an input with save/cancel; other rows show the name, its chips and its actions.
        if (editing.value == name) {
            LpField(
                label = "SSH name",
                value = editText.value,
                onChange = { editText.value = it },
                format = Typing.lowerNoSpaces(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When rename fails, the typed text stays in the field so the user can correct it.
                PillButton(
                    text = "Save",
                    icon = LpIcons.check,
                    style = PillStyle.TONAL,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        error.value = hub.rename(server, name, editText.value)
                        if (error.value == null) editing.value = null
                    },
                )
                // Cancel clears only editing; error and editText keep their last values.
                PillButton(
                    text = "Cancel",
                    icon = LpIcons.x,
                    style = PillStyle.OUTLINED,
                    modifier = Modifier.weight(1f),
                    onClick = { editing.value = null },
                )
            }
        } else {
            OneLine(
                text = "ssh $name",
                style = MaterialTheme.typography.bodyLarge,
            )
            ChipRow {
                SshNameChips(sshName)
            }
            // The actions get the same shared states as this row, and the trailing () invokes the
            // built object at once.
            SshNameRowActions(sshName, server, hub.c, hub, error, editing, editText, LocalClipboardManager.current)()
        }
    }
}
