package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
private fun InviteTile(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector = LpIcons.userPlus) {
    val shape = RoundedCornerShape(16.dp)
    // Padding is applied after clickable, so the whole tile, including its padded edge, responds
    // to taps. The tile is never shorter than 64dp.
    val boxed = modifier
        .heightIn(min = 64.dp)
        .iconBoxFill(Lp.green, shape)
        .clickable(role = Role.Button, onClick = onClick)
    Row(
        modifier = boxed.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon carries no description because the text beside it already labels the button.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Lp.green)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.strong, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    }
}

// Picks a chip's tap action: jump to a server, then a target, then the uptime view, then a section.
private fun chipTap(c: Controller, go: (ChipTarget) -> Unit, s: Server, ch: StatusChip): (() -> Unit)? = when {
    // The first non-empty field wins, so a chip with both a server and a target only selects the
    // server. Each lambda reads its field again when tapped, not when picked.
    ch.toServer != null -> { { c.select(ch.toServer!!) } }
    ch.target != null -> { { go(ch.target!!) } }
    ch.toUptime -> { { c.health.showUptime(s) } }
    ch.opens != null -> { { c.openSection(s, ch.opens!!) } }
    else -> null
}

// Opens the server section the chip names, if any.
private fun chipSectionTap(c: Controller, s: Server, ch: StatusChip): (() -> Unit)? = ch.opens?.let { s1 -> { c.openSection(s, s1) } }

/**
 * Gives null when the chip has no target.
 */
private fun chipGoTap(go: (ChipTarget) -> Unit, ch: StatusChip): (() -> Unit)? = ch.target?.let { t -> { go(t) } }

// The block's own tap action comes first; the shared one is the fallback.
private fun chipTapOrDefault(b: DashBlock, swTap: (StatusChip) -> (() -> Unit)?, ch: StatusChip): (() -> Unit)? = b.tap(ch) ?: swTap(ch)
