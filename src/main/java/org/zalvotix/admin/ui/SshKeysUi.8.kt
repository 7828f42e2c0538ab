package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Draws the access list: a strip of status bars above one entry per access part,
// each with its icon, title, status and action.
@Composable
fun AccessList(
    c: Controller,
    s: Server,
    parts: List<AccessPart>,
    allReady: Boolean,
    fix: (AccessPart) -> Unit,
    open: (AccessPart) -> Unit,
) {
    // An empty list draws nothing, not even the status strip.
    if (parts.isEmpty()) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (p in parts) {
            // Each bar takes weight 1, so n parts split the row width into n equal bars with 5 dp
            // gaps.
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        when {
                            // ok is checked first, so a part flagged ok is green even if known is
                            // false. Unknown parts are faint and known failures are amber.
                            p.ok -> Lp.green
                            !p.known -> Lp.faint.copy(0.25f)
                            else -> Lp.amber.copy(0.35f)
                        },
                    ),
            )
        }
    }
    for (part in parts) {
        val look = accessLook(c, part.key)
        val tint = when {
            part.ok -> Lp.green
            !part.known -> Lp.faint
            else -> Lp.amber
        }
        EntryBox(
            highlighted = false,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .accessProbe(look.title)
                .clickable(onClickLabel = "Open ${look.title}", role = Role.Button) { open(part) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge turns amber only for a known failure, so a part that is still being
                // checked does not look broken.
                IconBadge(look.icon, if (part.ok || !part.known) Lp.cyan else Lp.amber, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        look.title,
                        style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold),
                        maxLines = 2,
                    )
                    Text(look.why, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // Branch order matters. Unknown and not ok shows a waiting line. Known and not
                    // ok shows the note or a default. Ok but not all ready shows the lock line. Ok
                    // and all ready shows nothing here.
                    when {
                        !part.ok && !part.known ->
                            Text(
                                if (part.key == "diskpw") "Waiting for LibreVault…" else "Checking…",
                                color = Lp.faint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        !part.ok ->
                            Text(
                                part.note?.replaceFirstChar { it.uppercase() }
                                    ?: if (part.key == "diskpw") "Not in LibreVault yet" else "Not set up yet",
                                color = Lp.amber,
                                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                            )
                        !allReady ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(LpIcons.lock, null, Modifier.size(12.dp), tint = Lp.faint)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    if (part.key == "diskpw") "In LibreVault" else "Key in your vault",
                                    color = Lp.faint,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                    }
                }
                // Ready parts get a check badge. A failing part gets a button only once its state
                // is known, and then only if it is "diskpw" or has no note. A non-"diskpw" part
                // with a note shows its note and no button.
                if (part.ok) {
                    Box(
                        Modifier.size(26.dp).clip(CircleShape).background(Lp.green),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(LpIcons.check, "Ready", Modifier.size(16.dp), tint = Color.White)
                    }
                } else if (part.known && (part.key == "diskpw" || part.note == null)) {
                    Spacer(Modifier.width(8.dp))
                    PillButton(
                        label = if (part.key == "diskpw") "Add" else "Fix",
                        icon = if (part.key == "diskpw") LpIcons.plus else LpIcons.wrench,
                        onClick = { fix(part) },
                        modifier = Modifier,
                        style = PillStyle.PRIMARY,
                        compact = true,
                    )
                }
            }
        }
    }
}
