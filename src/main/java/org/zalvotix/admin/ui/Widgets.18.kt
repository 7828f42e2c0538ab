package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Shows an icon beside a shortened brief of the text, with extra content underneath; with no extra
 * content it draws nothing.
 */
@Composable
fun IntroCard(
    icon: ImageVector,
    text: String,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Without extra content no card is drawn here; only an effect keyed on the text runs.
    if (extra == null) {
        DisposableEffect(text) { onDispose { } }
        return
    }
    LpCard {
        // Align the icon to the top when extra content is stacked below the blurb; keep
        // it vertically centered for a plain one-sentence brief.
        Row(verticalAlignment = if (extra != null) Alignment.Top else Alignment.CenterVertically) {
            // An 18dp icon centered in a 34dp box leaves 8dp on each side.
            Box(
                Modifier
                    .size(34.dp)
                    .iconBoxFill(Lp.cyan, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), tint = chipInk(Lp.cyan, Look.palette)) }
            Spacer(Modifier.width(12.dp))
            // Takes the width left after the 34dp icon box and 12dp gap, so long text wraps inside
            // the card.
            Column(Modifier.weight(1f)) {
                // The card is a one-line brief + an info (i) button; the full explanation
                // lives behind the button.
                val (head, more) = briefSplit(text, 90)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight keeps the info button at the end of the row.
                    Text(head, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                    // Shown only when briefSplit returns leftover text.
                    more?.let { InfoButton("More detail", it) }
                }
                // Optional structured content under the brief.
                if (extra != null) {
                    // The 10dp gap is added only when no info button is shown.
                    Spacer(Modifier.height(if (more == null) 10.dp else 0.dp))
                    extra()
                }
            }
        }
    }
}
