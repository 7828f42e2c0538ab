/*
 * Renders the apps in use on one server inside an inset column, as a section header counting them
 * and then one clickable row per app id. Each row shows an icon, or a lettered box for an app
 * without one, next to a display name. Clicking a row dismisses the inset and opens that app's
 * panel. Ids with no matching LoginApp still get a row, labelled from tiles or the prettified id.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Server

@Composable
internal fun ColumnScope.ServerAppsInsetContent(used: List<String>, close: () -> Unit, c: Controller, s: Server, apps: List<LoginApp>) {
    CompositionLocalProvider(LocalGapsOwned provides true) {
        SectionHead(LpIcons.grid, "On this server", used.size)
        // Rows keep the order of used, and only the first row gets true as EntryBox's first
        // argument.
        used.forEachIndexed { i, id ->
            EntryBox(i == 0, Modifier.clickable(role = Role.Button) { close(); c.openPanel(s, "/app/$id") }) {
                // The first LoginApp whose app id matches wins; with no match ap is null and names
                // fall back to the tile title or pretty(id).
                val apO = apps.firstOrNull { it.app.app == id }
                val ap = apO?.app
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ServerAppIcon(s.id, id, 36.dp) { AppIconLabel(ap, c, id) }
                    Spacer(Modifier.width(12.dp))
                    // Tile title first, then the app's own name, then a prettified id
                    val cn = c.pair.tiles[s.id].orEmpty().firstOrNull { it.app == id }?.title?.takeIf { it.isNotBlank() }
                        ?: ap?.name?.takeIf { it.isNotBlank() } ?: HealthView.pretty(id)
                    OneLine(cn, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                }
            }
        }
    }
}

/** The stand-in for an app without an icon: a cyan rounded box with the first letter of its name. */
@Composable
private fun AppIconLabel(ap: org.zalvotix.admin.model.PhoneApp?, c: Controller, id: String) {
    androidx.compose.foundation.layout.Box(
        Modifier.size(36.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
            .background(Lp.cyan.copy(0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        // The name "mail" gives "M"; a blank name uses pretty(id)'s first character, and an empty
        // source yields empty text.
        androidx.compose.material3.Text((ap?.name?.takeIf { it.isNotBlank() } ?: HealthView.pretty(id)).take(1).uppercase(),
            color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
