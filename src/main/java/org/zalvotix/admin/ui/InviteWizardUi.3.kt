package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.InviteApp

// Server app icon whose content is a cyan rounded box holding the app's first title letter in bold.
@Composable
private fun AppBadge(serverId: String, app: InviteApp, size: Dp = 30.dp) {
    // The same size goes to the icon and the box.
    ServerAppIcon(serverId, app.id, size) {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            // An empty title yields an empty badge; take(1) takes one UTF-16 char, so it may cut a
            // surrogate pair, and uppercase() can give several letters, as with "ß" becoming "SS".
            Text(app.title.take(1).uppercase(), color = Lp.strong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
