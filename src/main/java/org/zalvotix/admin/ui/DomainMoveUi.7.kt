package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shows one move step beside its state — done, running, needing a look, or still waiting. */
@Composable
private fun MoveTick(done: Boolean, running: Boolean, title: String, line: String? = null, problem: Boolean = false) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Fixed 28dp slot keeps every title aligned, whichever state icon is drawn.
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                // Order sets precedence: done beats running, and running beats problem, so the
                // amber alert shows only while a step is neither done nor running. Waiting steps
                // get a plain circle.
                when {
                    done -> Box(Modifier.size(28.dp).iconBoxFill(Lp.green, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.check, "Done", Modifier.size(16.dp), tint = chipInk(Lp.green, Look.palette))
                    }
                    running -> Box(Modifier.size(28.dp).iconBoxFill(Lp.orange, CircleShape), contentAlignment = Alignment.Center) {
                        LoadingDot(size = 16.dp)
                    }
                    problem -> Box(Modifier.size(28.dp).iconBoxFill(Lp.amber, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.alert, "Needs a look", Modifier.size(16.dp), tint = chipInk(Lp.amber, Look.palette))
                    }
                    else -> Box(Modifier.size(28.dp).pageBox(CircleShape))
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text all the width left after the icon, so long lines wrap
            // instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // Titles of waiting or problem steps are muted.
                Text(
                    title,
                    color = if (done || running) Lp.ink else Lp.muted,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                // A null or blank line adds no second row. When shown, it turns amber whenever
                // problem is set, even on a done step.
                if (!line.isNullOrBlank()) {
                    Text(
                        line,
                        color = if (problem) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
