package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

// Draws the preset grid: the follow row, then each group of preset tiles in rows of two.
@Composable
fun PresetGrid(c: Controller) {
    val groups = listOf("Dark", "Black", "Light")
    // Accent is checked first, so with a recoloured theme the follow row stays unselected even
    // when the preset is "server"; an unknown preset id gives null and marks no tile.
    val selectedId = when {
        c.settings.themeAccent != null -> "custom"      // recoloured
        c.settings.themePreset == "server" -> "server"  // following the server
        else -> Palette.byId(c.settings.themePreset)?.id
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FollowRow(c, selected = selectedId == "server")
        groups.forEach { group ->
            Text(group, color = Lp.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp))
            // Presets whose group is not in the list above are never drawn.
            val inGroup = Palette.presets.filter { it.group == group }
            // Five presets give rows of 2, 2 and 1, and only the last row gets the spacer.
            inGroup.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { p ->
                        PresetTile(p, selected = selectedId == p.id, modifier = Modifier.weight(1f)) { pick(c, p) }
                    }
                    // Keeps a lone tile at half width
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
