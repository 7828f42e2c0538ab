package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KindRow
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.model.Server

/**
 * One icon-and-text line per row, in list order, coloured by step state.
 */
@Composable
fun ProcessRows(rows: List<KindRow>) {
    // The gap goes between rows only, so an empty or one-item list adds no spacing.
    rows.forEachIndexed { i, r ->
        if (i > 0) VSpace(8)
        Row(verticalAlignment = Alignment.Top) {
            val tint = when (r.state) {
                LinkStep.State.DONE -> Lp.green
                LinkStep.State.FAILED -> Lp.red
                LinkStep.State.WORKING -> Lp.cyan
                else -> Lp.faint
            }
            // Only failed and working steps get their own icon; every other state, pending
            // included, shows the check circle and differs only by its faint tint.
            val ic = when (r.state) {
                LinkStep.State.FAILED -> LpIcons.warn
                LinkStep.State.WORKING -> LpIcons.clock
                else -> LpIcons.checkCircle
            }
            Icon(ic, null, modifier = Modifier.size(18.dp).padding(top = 2.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(r.title, style = MaterialTheme.typography.bodyMedium)
                // A blank note adds no second line.
                if (r.note.isNotBlank()) Text(r.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The server of the installer's current context. */
private fun kindServer(c: Controller): Server? = c.installer.ctx().server

/** Ends the current kind: a lone kind leaves the installer, otherwise the installer finishes. */
private fun finishKind(c: Controller) {
    if (c.installer.single) c.installer.leave() else c.installer.finish()
}
