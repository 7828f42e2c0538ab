/*
 * Shows the target plan from a resize quote as a faint label, then the option's name as a title
 * and, when present, its specs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.provider.ResizeQuote

@Composable
internal fun ColumnScope.ResizeSheetsPlanOptionContent(q: ResizeQuote) {
    Text("New plan", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    Text(
        q.option.name,
        style = MaterialTheme.typography.titleMedium,
        color = Lp.ink,
    )
    // Blank or whitespace-only specs add no row at all.
    if (q.option.specs.isNotBlank()) {
        Text(
            q.option.specs, style = MaterialTheme.typography.bodySmall,
            color = Lp.muted
        )
    }
}
