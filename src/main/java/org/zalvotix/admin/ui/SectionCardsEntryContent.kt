/*
 * Draws one row for a server section. The entry content passes its arguments straight to the row
 * body. The row body asks the controller whether this section is the open one and uses that answer
 * to colour the title. The compact flag picks smaller title type and drops the sub line and arrow.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.SectionCardsEntryContent(
    controller: Controller,
    server: Server,
    kind: ServerSection,
    compact: Boolean
) {
    SectionRowBody(controller, server, kind, compact)
}

/**
 * One section's row, as [ExtTabRow] draws an extension tab: its title, in the accent while it is
 * the open section, its one-line sub and an arrow; compact rows drop the sub and the arrow.
 */
@Composable
private fun SectionRowBody(c: Controller, @Suppress("UNUSED_PARAMETER") s: Server, kind: ServerSection, compact: Boolean) {
    // Read on each composition, so the accent follows whichever section the controller reports as
    // open.
    val active = c.onSection(kind)
    // The minimum height keeps compact rows, which hold only one line of text, from shrinking
    // below 34dp.
    Row(Modifier.heightIn(min = 34.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Long titles are cut to one line with an ellipsis, so rows keep the same height.
            Text(
                kind.title,
                style = (if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge)
                    .copy(color = if (active) Lp.accent else Lp.strong, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            if (!compact) {
                Text(
                    kind.sub, color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (!compact) {
            Spacer(Modifier.width(8.dp))
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    }
}
