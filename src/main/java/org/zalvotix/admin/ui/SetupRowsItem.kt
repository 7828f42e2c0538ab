package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus

/**
 * A plain setup row: the step's icon tinted by its state, the title and a
 * note, then the closing mark. Tapping the row opens the step.
 */
@Composable
private fun ColumnScope.SetupRowsItem(
    v: Pair<InstallStep, StepStatus>,
    onOpen: (String) -> Unit,
    ctx: StepCtx,
) {
    val (step, st) = v
    // A row still to do that does not count steps back: a muted tint, and an
    // arrow in place of the state icon.
    val settled = st is StepStatus.ToDo && !step.counts(ctx)
    // The same tint colours the badge and the closing mark.
    val tint = if (settled) Lp.muted else stateTint(st)
    // Clip comes before clickable so the press ripple keeps the rounded corners.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button) { onOpen(step.id) }
            .heightIn(min = 52.dp).padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is the step's drawing ([stepIconOf]), tinted by state.
        IconBadge(stepIconOf(step.id), tint, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 takes the width left over, keeping the closing mark at the right edge however
        // long the title.
        Column(Modifier.weight(1f)) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            // The state as a note: the result, what was found or what is
            // wrong, or what is left to do.
            val sub = when (st) {
                is StepStatus.Done -> st.note
                is StepStatus.Found -> st.what + if (ctx.chosen(step.id) != null) " Kept as chosen." else ""
                is StepStatus.Wrong -> st.what
                StepStatus.Skipped -> "Skipped. Do it now."
                StepStatus.ToDo -> if (step.optional(ctx)) "Optional" else "To do"
            }
            // A blank note adds no second line.
            if (sub.isNotBlank()) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // The closing mark: the state icon, or a plain arrow for a row
        // that steps back.
        val icon = if (settled) LpIcons.arrowRight else stateIcon(st)
        // The description stays the state label even when the arrow is drawn, so the state is
        // still spoken.
        Icon(icon, contentDescription = st.label, modifier = Modifier.size(20.dp), tint = tint)
    }
}
