/*
 * Renders one line of the checks card from a SafetyRow. Three when-blocks derive a colour, a note
 * and an end icon from the row's passed, checked and allowed flags and its step status. A Row then
 * lays out the step's badge, title, note, an optional Allowed tag and the state icon.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.SafetyRow
import org.zalvotix.admin.install.StepStatus

/** One check line in the checks card. */
@Composable
private fun ColumnScope.ChecksRow(row: SafetyRow) {
    // The branch order sets precedence: passed wins even when checked is false, so only checked
    // rows that did not pass turn amber.
    val tone = when {
        row.passed -> Lp.green
        !row.checked -> Lp.cyan
        else -> Lp.amber
    }
    // An allowed row shows the day it was allowed; otherwise the step's own status text.
    val note = when {
        // Allowed wins over every other case, so allowedAt must be non-null whenever allowed is
        // set; the text after the last space of the formatted day is dropped.
        row.allowed -> "Fine by you, ${day(row.allowedAt!!).substringBeforeLast(' ')}"
        !row.checked -> "Checking now"
        else -> when (val s = row.status) {
            is StepStatus.Done -> s.note
            is StepStatus.Found -> s.what
            is StepStatus.Wrong -> s.what
            StepStatus.Skipped -> "Skipped"
            StepStatus.ToDo -> "To do"
        }
    }
    val glyph = when {
        row.passed -> LpIcons.checkCircle
        !row.checked -> LpIcons.refresh
        else -> LpIcons.alert
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(stepIconOf(row.step.id), tone, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all spare width, which pushes the tag and icon to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(row.step.title, style = MaterialTheme.typography.bodyLarge)
            if (note.isNotBlank()) {
                Text(note, color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The label names the state in words; the icon at the end repeats it.
        if (row.allowed) {
            Tag("Allowed", Lp.green)
            Spacer(Modifier.width(6.dp))
        }
        Icon(glyph, null, Modifier.size(20.dp), tint = tone)
    }
}
