package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.ProviderState

/** Badge label and tint for a provider's connection state. */
fun stateLook(s: ProviderState): Pair<String, Color> = when (s.conn) {
    ConnState.OK          -> "Connected" to Lp.green
    // UNVERIFIED uses the same green as OK. Only the label tells a saved but unchecked provider
    // apart from a confirmed one.
    ConnState.UNVERIFIED  -> "Saved" to Lp.green
    ConnState.FAILED      -> "Needs attention" to Lp.red
    ConnState.CHECKING    -> "Checking" to Lp.cyan
    ConnState.LOCKED      -> "LibreVault locked" to Lp.amber
    ConnState.UNREACHABLE -> "Can't reach" to Lp.amber
    ConnState.BUILTIN     -> "Built in" to Lp.cyan
    ConnState.OFF         -> "Not connected" to Lp.faint
}

@Composable
private fun CompanyRow(
    logoKey: String,
    name: String,
    tags: List<Pair<String, Color>>,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners. The whole
    // row is a single button.
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(logoKey, 40.dp, name)
            Spacer(Modifier.width(12.dp))
            // Weight takes the width left after the logo and arrow, so a long single-line name
            // can't push the arrow out of the row.
            Column(Modifier.weight(1f)) {
                Text(name, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold, color = Lp.strong))
                // With no tags, the spacer and chip row are skipped.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    ChipRow {
                        tags.forEach { Chip(it.first, it.second) }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The arrow has no content description because it is decorative.
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
