package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.LinkOffer

@Composable
fun OfferCard(o: LinkOffer, yes: () -> Unit, notNow: () -> Unit) = PageBlock {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KindMark(o.kind, 40.dp)
        Spacer(Modifier.width(12.dp))
        // Weight gives the title only the width left after the mark and spacer, so a long title
        // wraps instead of crowding the mark.
        Text(o.title, color = Lp.strong, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
    }
    // A graphical sentence: source server → (cyan arrow) → target server.
    VSpace(10)
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(o.source, 40.dp)
        Spacer(Modifier.width(8.dp))
        Text(o.source.name, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        // The two equal-weight spacers split the leftover width evenly, centring the arrow between
        // the source name and the target icon and pushing the target group to the right edge.
        Spacer(Modifier.weight(1f))
        // The arrow is decorative; the server names carry the meaning.
        Icon(
            LpIcons.arrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Lp.cyan
        )
        Spacer(Modifier.weight(1f))
        ServerIcon(o.target, 40.dp)
        Spacer(Modifier.width(8.dp))
        Text(o.target.name, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
    VSpace(12)
    // The offer's choices, laid out against the available width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        OfferCardBody(o, yes, notNow)
    }
}
