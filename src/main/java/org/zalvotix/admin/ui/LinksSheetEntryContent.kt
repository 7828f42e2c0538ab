package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.PanelLink

@Composable
private fun ColumnScope.LinksSheetEntryContent(link: PanelLink, bad: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconBadge(
            if (bad) LpIcons.warn else LpIcons.external,
            if (bad) Lp.amber else Lp.cyan,
            36.dp
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // With no label the address minus its scheme stands in; if the address lacks "://",
            // substringAfter returns it whole.
            val shown = link.label.ifBlank { link.url.substringAfter("://") }
            OneLine(shown, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            // A bad link shows the warning in place of its address, whatever the label.
            if (bad) {
                Text(
                    "Not a web address. Fix it with Edit links.",
                    color = Lp.amber,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (link.label.isNotBlank()) {
                // The address only gets a second line when a label took the first one. Trailing
                // slashes are trimmed here but not in the fallback above.
                OneLine(
                    link.url.substringAfter("://").trimEnd('/'),
                    MaterialTheme.typography.bodySmall,
                    Lp.faint
                )
            }
        }
        // Only valid links get the trailing arrow.
        if (!bad) {
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
