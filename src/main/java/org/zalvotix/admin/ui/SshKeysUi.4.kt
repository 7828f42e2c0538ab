package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

/**
 * Name (and optionally describe) a key. Two modes, same sheet:
 *  • [adopt] = true — adopts the key with a name, a note and an optional time limit.
 *  • [adopt] = false — renames/describes one already managed.
 * [autoName]: leaving the started name unchanged saves an empty name, so the built name is kept.
 */
@Composable fun KeyNameSheet(
    c: Controller, fp: String, startName: String, startNote: String, serverName: String,
    adopt: Boolean,
    autoName: Boolean = false,
    close: () -> Unit,
) {
    // remember has no keys, so the fields take startName and startNote once and are not reset if
    // those change later.
    val name = remember { mutableStateOf(startName) }
    val note = remember { mutableStateOf(startNote) }
    // Temporary grant: only asked when ADOPTING (renaming keeps whatever it already is).
    val temporary = remember { mutableStateOf(false) }
    // The value is kept while the toggle is off, so turning it back on restores the chosen days.
    // The slider holds it within 1..60, and toInt drops any fraction.
    val days = remember { mutableStateOf(7) }
    LpSheet(if (adopt) "Name this key" else "Name and note", serverName, close, icon = LpIcons.key) {
        // Input is cut to 60 characters (the note below to 160), so longer pasted text is silently
        // truncated.
        LpField("What is it?", name.value, onChange = { name.value = it.take(60) }, placeholder = "e.g. Claude's access on my PC",
            icon = LpIcons.edit)
        LpField("Note (optional)", note.value, onChange = { note.value = it.take(160) }, placeholder = "What it is for", icon = LpIcons.notes)
        if (adopt) {
            PageCard(LpIcons.clock, "How long") {
                ToggleRow("Limit how long this works", "It expires itself — we remove it from the server.", temporary.value, { temporary.value = it })
                if (temporary.value) {
                    LpSlider("Works for ${days.value} ${if (days.value == 1) "day" else "days"}",
                        days.value.toFloat(), 1f..60f, onChange = { days.value = it.toInt() })
                }
            }
        }
        // When adopting, 0 days is passed if no time limit is set. The button is enabled only
        // while the name is not blank.
        PillButton("Save", LpIcons.check, onClick = {
            if (adopt) c.keyRec.adopt(fp, name.value.ifBlank { "My key" }, note.value, if (temporary.value) days.value else 0)
            else {
                // Auto-named key whose name was left unchanged = keep auto-ness (empty name); otherwise save what's shown.
                val n = if (autoName && name.value.trim() == startName) "" else name.value.ifBlank { startName }
                // The typed name is trimmed before comparing, so adding only spaces around the
                // started name still counts as unchanged and keeps the empty name.
                c.keyRec.describe(fp, n, note.value)
            }
            close()
        }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
            enabled = name.value.isNotBlank())
        Fact("Saved, so the app knows it", LpIcons.shield)
    }
}

/** An entry box wrapped in a card. */
@Composable private fun EntryBoxCard(content: @Composable ColumnScope.() -> Unit) {
    LpCard { EntryBox(framed = false, content = content) }
}
