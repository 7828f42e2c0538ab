/*
 * Stacks a caption and its value as two Text lines in the caller's column, the caption small in
 * Lp.faint and the value larger in Lp.ink.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.LabelValueEntry(label: String, value: String) {
    Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    Text(value, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
}
