/*
 * Draws a two-line entry under the key sheet's column, a small faint caption "What it can do"
 * above the given text in larger ink type.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// One labeled row of the key sheet
@Composable
private fun ColumnScope.CanDoEntry(can: String) {
    Text("What it can do", color = Lp.faint,
        style = MaterialTheme.typography.bodySmall)
    Text(can, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
}
