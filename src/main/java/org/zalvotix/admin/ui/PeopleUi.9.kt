package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.People

// Row that shows a pending invite with its status line and a resend-or-cancel menu button.
@Composable
private fun FoldInvite(inv: People.OpenInvite, now: Long, menu: () -> Unit) {
    val detail = buildString {
        append("Not opened yet")
        // Without an expiry the line stays "Not opened yet". removePrefix drops a leading "Waiting
        // · " from the leftText result so it doesn't follow that phrase; text without the prefix
        // passes through unchanged.
        inv.expiresAtMs?.let { append(" · ").append(People.leftText(it, now).removePrefix("Waiting · ")) }
    }
    Row(
        Modifier
            .foldBox()
            .clickable(onClickLabel = "Resend or cancel", role = Role.Button, onClick = menu)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clock has no description because the row's click label already names the action.
        Icon(LpIcons.Clock, null, Modifier.size(18.dp), tint = Lp.amber)
        Spacer(Modifier.width(10.dp))
        // Weight takes the leftover width, keeping the menu icon at the row's end.
        Column(Modifier.weight(1f)) {
            OneLine("Pending invite", MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
        }
        Icon(LpIcons.MoreH, "Resend or cancel", Modifier.size(20.dp), tint = Lp.muted)
    }
}
