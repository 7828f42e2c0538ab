package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Dialog for editing a device's free-text note. Saved only on explicit Save. */
@Composable
fun DeviceNoteDialog(
    c: Controller, s: Server, name: String, start: String, close: () -> Unit, said: (String) -> Unit
) {
    // Edit state is keyed by name, so opening the dialog for another device resets it to that
    // device's start note, but a new start for the same name does not.
    val text = remember(name) { mutableStateOf(start) }
    // Dismissing discards edits. Save closes first, then runs the save in c.scope, which is not
    // tied to this dialog.
    LpDialog(title = "Note for $name", onDismiss = close, actions = {
        PillButton("Save", LpIcons.check, style = PillStyle.FILLED, onClick = remember(close, c, said, s, name, text) { { close(); c.scope.launch { deviceNoteSave(said, c, s, name, text) } } })
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Fact("A few words about this device, like where it is or what it's for", LpIcons.notes)
            // Input is capped at 200 characters; longer pasted text is cut.
            LpField(
                value = text.value,
                onChange = remember(text) { { v -> text.value = v.take(200) } },
                label = "", placeholder = "Note, e.g. main laptop, kept at home",
            )
            // The clear action is only offered when a note already exists
            if (start.isNotBlank()) PillButton("Clear the note", LpIcons.trash, style = PillStyle.OUTLINED, modifier = Modifier.fillMaxWidth(),
                onClick = remember(close, c, said, s, name) { { close(); c.scope.launch { deviceNoteClear(said, c, s, name) } } })
        }
    }
}
