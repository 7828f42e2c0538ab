/*
 * Draws one key entry in a column: a labelled note and an edit icon whose click clears the picked
 * entry and marks this entry as described.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements the composable column-scope function type, so an instance can stand in for a content
 * lambda.
 */
private class SshKeysEntryContent(
    private val line: KeyLine,
    private val pickedState: MutableState<KeyLine?>,
    private val describingState: MutableState<KeyLine?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the note column all spare row width, which keeps the icon at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Note", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                // rec must be non-null here, because a null rec throws during composition.
                Text(line.rec!!.note, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
            }
            // The click handler is remembered with line as its key, so it is rebuilt only when the
            // entry changes.
            Icon(
                LpIcons.edit,
                contentDescription = "Edit the note",
                tint = Lp.faint,
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = remember(line) {
                        {
                            pickedState.value = null
                            describingState.value = line
                        }
                    }),
            )
        }
    }
}
