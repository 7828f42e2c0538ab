package org.zalvotix.admin.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server

// One clickable device row: icon, title, status line and arrow.
@Composable private fun FoldDevice(
    c: Controller, s: Server, d: DevRow, owner: String, busy: Boolean, now: Long, open: () -> Unit
) {
    // clickable comes after foldBox so its ripple stays inside the rounded clip, and before
    // padding so the padded area is part of the touch target.
    Row(
        Modifier
            .foldBox()
            .clickable(role = Role.Button, onClick = open)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Platform strings are matched exactly, so other spellings show the monitor icon unless
        // the app flag is set.
        val icon = if (d.app || d.platform == "android" || d.platform == "ios")
            LpIcons.phone else LpIcons.monitor
        Icon(icon, null, Modifier.size(18.dp), if (d.connected) Lp.green else Lp.amber)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            OneLine(deviceTitle(c, s, d, owner), MaterialTheme.typography.bodyMedium)
            // While busy, the note and connection text are hidden.
            val status = if (busy) "Working…"
            else DeviceNames.rowLine(d.note,
                DeviceWords.line(d.connected, d.lastSeenMs, now, null, d.app))
            // One line keeps every row the same height.
            Text(status, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
        }
        Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), Lp.faint)
    }
}

// Full-width rounded box with the dim background and card border.
fun Modifier.foldBox(): Modifier {
    val shape = RoundedCornerShape(12.dp)
    // Clip, background and border share one shape so the corners line up.
    return this.fillMaxWidth()
        .clip(shape)
        .background(Look.palette.dim, shape)
        .border(1.dp, Lp.cardBorder, shape)
}
