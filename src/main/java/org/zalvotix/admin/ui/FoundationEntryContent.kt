package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.model.Server

// Row body of a foundation entry card: a 40dp [ServerIcon], a 14dp gap, a
// semibold title above the one-line [summary] (together taking the row
// weight), a fixed 8dp gap, then a trailing state glyph and the faint
// [LpIcons.arrowRight] glyph. The state glyph is a green check when [ok] is
// true, an amber "!" when it is false, and absent when it is null.

/** Row body rendered inside an entry card. [server] drives the icon and the
 *  title, [ok] selects the state glyph (true = green check, false = amber "!",
 *  null = none) and [summary] is the line under the title. */
internal class FoundationEntryContent(
    private val server: Server,
    private val ok: Boolean?,
    private val summary: String,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column or another
     * ColumnScope.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            ServerIcon(server = server, size = 40.dp)
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column all width left after the icon, gaps and glyphs,
            // which keeps the trailing glyphs pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OneLine(
                    server.name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                )
                // Only a false state tints the summary amber; true and null both stay muted. The
                // summary may wrap to two lines.
                Text(
                    summary,
                    color = if (ok == false) Lp.amber else Lp.muted,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // When ok is null, this spacer and the one before the arrow sit back to back, leaving
            // a 16dp gap.
            Spacer(Modifier.width(8.dp))
            if (ok == true) {
                // "Already set": solid green pill with a white check glyph.
                Box(
                    modifier = Modifier.size(24.dp).clip(CircleShape).background(Lp.green),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check carries the "Ready" label for screen readers, while the amber pill
                    // is announced through its "!" text.
                    Icon(
                        LpIcons.check, contentDescription = "Ready",
                        modifier = Modifier.size(15.dp), tint = Color.White,
                    )
                }
            } else if (ok == false) {
                // "Not set yet": amber pill with a bold white "!".
                Box(
                    modifier = Modifier.size(24.dp).clip(CircleShape).background(Lp.amber),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "!", color = Color.White,
                        style = chipText(14.sp, FontWeight.Bold),
                    )
                }
            }
            // ok == null: no state glyph; only the trailing arrow is shown.
            Spacer(Modifier.width(8.dp))
            // Decorative, so its null description keeps screen readers from announcing it.
            Icon(
                LpIcons.arrowRight, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = Lp.faint,
            )
        }
    }
}
