package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// A tappable row that adds an entry: an icon, a title and a line of text.
@Composable
private fun AddRow(icon: ImageVector, title: String, line: String, onClick: () -> Unit) {
    // Clipping comes before clickable, so the press ripple stays inside the rounded corners
    // instead of filling the square bounds.
    EntryBox(
        false,
        Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick, role = Role.Button),
        false,
    ) {
        RowLayout(
            false,
            true,
            left = {
                IconBadge(icon, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
            },
            center = {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                    // The line is capped at one line with an ellipsis. The title above has no cap
                    // and can wrap.
                    Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            right = {
                Icon(LpIcons.add, contentDescription = null, modifier = Modifier.size(20.dp), tint = Lp.cyanBright)
            },
        )
    }
}

// A tappable settings line: an icon, a title, a subtitle and a trailing arrow.
@Composable
private fun SettingLine(
    first: Boolean,
    icon: ImageVector,
    title: String,
    sub: String,
    tint: Color = Lp.cyan,
    onClick: () -> Unit,
) {
    // The click label "Open $title" tells accessibility services what the row does. This is why
    // the trailing arrow carries no content description.
    EntryBox(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClickLabel = "Open $title", onClick = onClick, role = Role.Button),
        first = first,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the leftover width, so the arrow stays at the
            // end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 2)
                // Both texts stop at two lines. With no overflow set, any extra is clipped without
                // an ellipsis.
                Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 2)
            }
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
