package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyHub
import org.zalvotix.admin.app.TidyPlan

// One row of the tidy plan list: the plan's name, a summary line and the space it frees.
@Composable
private fun PlanRow(hub: TidyHub, name: String, p: TidyPlan?, first: Boolean, working: Boolean) {
    EntryBox(first) { Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight makes the text column take the spare width, keeping the freed-space figure at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            val summary =
                when {
                    // A null plan reads as still in progress while working is true, and as a
                    // failure otherwise.
                    p == null -> if (working) "Working out what goes…" else "Couldn't work it out"

                    p.removes == 0 -> "${TidyCli.copies(p.copies)} now · nothing to remove"

                    else -> "${TidyCli.copies(p.copies)} now → ${p.after}"
                }

            Text(summary, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }

        // Shown only when a plan exists and removes something, so it matches the summary's arrow
        // branch; a zero-removal plan frees nothing and gets no figure.
        if (p != null && p.removes > 0) {
            Spacer(Modifier.width(8.dp))

            // An estimated figure is prefixed with "about".
            Text(
                "frees ${if (p.estimate) "about " else ""}${TidyCli.words(p.freesBytes)}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Lp.strong,
            )
        }
    } }
}
