/*
 * Shows one provider account as a tappable row, with a status tag computed from the provider's
 * current state and a label taken from settings.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller

// Provider entry: an account row (key icon, label, status tag) that opens
// the provider when clicked.
internal class ProviderEntryRow(private val c: Controller, private val k: String) {
    @Composable
    fun ColumnScope.Content() {
        val (w, t) = stateLook(c.providers.state(k))
        // Keying remember on c and k keeps one click lambda across recompositions, and builds a
        // new one if either changes.
        val onClick = remember(c, k) { { c.providers.open(k) } }
        // Clipping before clickable keeps the press ripple inside the rounded corners, and padding
        // after it puts the padding inside the touch area.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.key, null, Modifier.size(16.dp), Lp.cyan)
            Spacer(Modifier.width(10.dp))
            val label = c.settings.providerLabels[k] ?: "Account"
            // The weight gives the label all leftover width, which pushes the tag to the right
            // edge.
            OneLine(label,
                MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp), modifier = Modifier.weight(1f))
            Tag(w, t)
        }
    }
}
