package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

/** Resolve the icon key for an app entry, falling back to "server" for unknown ids. */
private fun appsIconKeyFor(id: String): String =
    if (id in setOf("immich", "jellyfin", "photoprism", "navidrome")) id else "server"

/** Compact count label with k/M suffixes. */
private fun clsCompact(n: Int): String = when {
    // Integer division drops the remainder, so 12_500_000 shows as "12M".
    n >= 10_000_000 -> "${n / 1_000_000}M"
    n >= 1_000_000 -> {
        val m = n / 1_000_000.0
        val r = (m * 10).toLong()
        if (r.toDouble() / 10.0 == r / 10.0) "${r / 10}M" else "%.1fM".format(m)
    }
    // Truncates rather than rounds, so 12_345 shows as "12k".
    n >= 10_000 -> "${n / 1000}k"
    // One decimal with a trailing ".0" dropped: 1_000 gives "1k", 1_234 gives "1.2k", and 9_999
    // rounds up to "10k".
    n >= 1_000 -> "%.1fk".format(n / 1000.0).replace(".0k", "k")
    else -> n.toString()
}

private data class SectionDef(
    val sec: ServerSection,
    val label: String,
    val sub: String?,
    val icon: ImageVector,
)

private enum class ConfigRowKind { PROMPT, MODELS, OPTION, SHELL }
private data class ConfigRowDef(
    val k: ConfigRowKind,
    val label: String,
    val value: String,
    val manual: Boolean,
)

@Composable
private fun AppsUsersExtra(c: Controller, s: Server) {
    /**
     * Disabled people are left out of both the rows and the overflow count. The result is null
     * when the server has no entry.
     */
    val people = c.peopleHub.people[s.id]?.filter { !it.disabled }
    /**
     * Renders nothing when there is no entry or every person is disabled.
     */
    if (people.isNullOrEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // At most four rows. Each row opens the whole users section, not that person.
        people.take(4).forEach { p ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Look.palette.dim)
                .clickable(onClickLabel = "Open users", role = Role.Button, onClick = { c.openSection(s, ServerSection.PEOPLE) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
                Icon(LpIcons.user, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                // A blank display name falls back to the username.
                Text(text = p.name.ifBlank { p.username }, modifier = Modifier.weight(1f), color = Lp.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(text = if (p.admin) "Admin" else "User", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Counts only enabled people, e.g. seven enabled gives "and 3 more".
        if (people.size > 4) Text("and ${people.size - 4} more", color = Lp.faint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp))
    }
}
