package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.bank.KeyRole

/**
 * Shows a key's role. Green check-mark = fine, amber alert = unknown, the key's own [icon]
 * in muted colour = not needed.
 */
@Composable
private fun KeyMark(role: KeyRole, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    when (role) {
        KeyRole.UNKNOWN -> IconBadge(LpIcons.alert, Lp.amber, size = 40.dp)
        KeyRole.NOT_NEEDED -> IconBadge(icon, Lp.muted, size = 40.dp)
        else -> Box(
            Modifier.size(40.dp).clip(CircleShape).background(Lp.green),
            contentAlignment = Alignment.Center,
        ) {
            Icon(LpIcons.check, contentDescription = "Fine", tint = Color.White,
                modifier = Modifier.size(22.dp))
        }
    }
}

/**
 * One key row in the list: role badge plus the key's static metadata.
 */
@Composable
private fun KeyRowBox(k: KeyLine, onOpen: () -> Unit) {
    EntryBox(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (k.role == KeyRole.NOT_NEEDED) 0.6f else 1f)
            .clickable(role = androidx.compose.ui.semantics.Role.Button, onClickLabel = "Open ${k.name}", onClick = onOpen),
        boxed = false,
    ) {
        RowLayout(
            false,
            true,
            { KeyMark(k.role, k.icon) },
            {
                val tags = buildList {
                    add(k.algorithm)
                    // bits is text; when it is empty the "bits" tag is left out entirely.
                    if (k.bits.isNotEmpty()) add("${k.bits} bits")
                    if (k.comment.isNotEmpty()) add(k.comment)
                    add("fp ${k.fingerprint}")
                    if (k.role == KeyRole.NOT_NEEDED) add("decorative")
                }.joinToString(" •").replace("\$", "")
                EntryTitle(k.name)
                EntryMeta(tags, content = { KeyMetaTags(k) })
            },
            { Icon(LpIcons.chevron, contentDescription = null, tint = Lp.muted) },
        )
    }
}
