package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

/** "Follow my server" row; selecting it makes the look follow the first server's theme. */
@Composable
private fun FollowRow(c: Controller, selected: Boolean) {
    val shape = RoundedCornerShape(16.dp)
    // Look.followSource may be unset, and Palette.forServer may yield no palette; either way the
    // swatch and caption fall back to NIGHT.
    val followed = Look.followSource?.invoke()
    val shown = Palette.forServer(followed) ?: Palette.NIGHT
    Row(
        modifier = Modifier.fillMaxWidth()
            .secondaryFill(shape = shape)
            .border(if (selected) 2.dp else 0.dp, if (selected) Lp.cyan else Color.Transparent, shape)
            .focusRing(shape)
            .clickable(role = Role.RadioButton) { followServer(c) }
            .semantics {
                role = Role.RadioButton
                // The selected state comes only from this block, so assistive tech can tell which
                // theme option is chosen.
                this.selected = selected
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Swatch(shown)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Follow my server", color = Lp.ink, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text("Wears the theme of your first server (now ${shown.name})",
                color = Lp.muted, fontSize = 12.sp)
        }
        if (selected) {
            Icon(LpIcons.checkCircle, "Chosen", Modifier.size(18.dp), tint = Lp.cyan)
        }
    }
}
