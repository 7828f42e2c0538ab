package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A confirmation dialog: title, a body line, and a single danger confirm action. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    action: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        confirm = { PillButton(action, null, onConfirm, style = PillStyle.DANGER) },
    ) { Facts(body) }
}

/** A tappable card row: a cyan icon badge, a title with a subtitle, and a trailing arrow. */
@Composable
fun NavCard(
    icon: ImageVector,
    title: String,
    sub: String,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press ripple inside the card's rounded shape; swapping
    // the order would let it spill past the corners.
    LpCard(Modifier.clip(Skin.card).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all leftover width, so long titles wrap instead of
            // pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(titleGap))
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // The arrow is decorative, so screen readers skip it and read only the title and
            // subtitle.
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
