package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus

@Composable
fun ModeCard(step: InstallStep, x: StepCtx) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.Sliders, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Who fixes it", style = MaterialTheme.typography.titleMedium)
                Text(x.mode(step.id).hint, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            ModePicker(x, step.id)
        }
        val lines = step.manual(x)
        // Steps appear only in MANUAL mode and only if the step gives at least one line; an empty
        // list shows nothing below the header.
        if (x.mode(step.id) == StepMode.MANUAL && lines.isNotEmpty()) {
            VSpace(12)
            lines.forEachIndexed { i, l ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    // Numbers start at 1; the fixed-width column keeps the step texts aligned.
                    Text("${i + 1}.", Modifier.width(22.dp),
                        color = Lp.cyan, style = MaterialTheme.typography.bodyMedium)
                    Text(l, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else if (x.mode(step.id) == StepMode.AUTO && step.autoFix(x, StepStatus.ToDo) == null &&
            step.autoFix(x, StepStatus.Wrong("")) == null
        ) {
            VSpace(8)
            Text("This one has no safe automatic fix: it is checked and reported.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
