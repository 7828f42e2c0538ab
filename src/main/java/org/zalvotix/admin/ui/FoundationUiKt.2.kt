package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus

// Draws one install step as a clickable row with an icon badge, its title and note,
// an optional mode tag, and a status icon.
@Composable
private fun StepRow(step: InstallStep, st: StepStatus, x: StepCtx, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners; padding
    // comes after, so the padded area also takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(stepIconOf(step.id), stateTint(st), size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight lets the text take the spare width, pushing the tag and status icon to the end.
        Column(Modifier.weight(1f)) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            // With no else branch, this when must cover every StepStatus, so a new status needs
            // its own subtitle here.
            val sub = when (st) {
                is StepStatus.Done -> st.note
                is StepStatus.Found -> st.what
                is StepStatus.Wrong -> st.what
                StepStatus.Skipped -> "Skipped"
                StepStatus.ToDo -> if (step.optional(x)) "Not checked yet" else "To do"
            }
            // A blank note or description draws no second line, leaving the title alone in the
            // row.
            if (sub.isNotBlank()) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }
        }
        // Steps that are not automatic get a tag naming their mode.
        if (x.mode(step.id) != StepMode.AUTO) {
            Tag(x.mode(step.id).title, hue = Lp.faint)
            Spacer(Modifier.width(6.dp))
        }
        // The label names the status for screen readers, since the tint alone does not.
        Icon(stateIcon(st), contentDescription = st.label, tint = stateTint(st),
            modifier = Modifier.size(20.dp))
    }
}
