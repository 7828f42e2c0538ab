package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * One credential slot: its label, then a mask (or "Not pasted yet" while
 * blank), with a check mark when `ok`. The slot's actual value is never
 * shown back; only its presence is.
 */
@Composable
internal fun StepValueEntry(ok: Boolean, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the check mark to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink)
            )
            // The mask is always twelve bullets, whatever the value's length, so only presence
            // shows. Whitespace-only values count as not pasted.
            Text(
                if (value.isBlank()) "Not pasted yet" else "•".repeat(12),
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
            )
        }
        if (ok) StateMark(true, size = 22)
    }
}
