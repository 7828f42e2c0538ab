package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.model.Server

@Composable
private fun NavTab(text: String, icon: ImageVector, on: Boolean, tag: Pair<String, Color>? = null, server: Server? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    val theme = BrandSkin.current // on-brand nav pill; default tint stays for any part the brand leaves unset
    // A selected tab uses the brand's selected art if it has one and otherwise its plain tab art.
    // With no brand, art stays null and the default tint and border below apply.
    val art = theme?.let { if (on) (it.tabSelected ?: it.tab) else it.tab }
    // The clip comes before clickable so the press ripple stays inside the rounded shape.
    Row(
        Modifier
            .height(40.dp)
            .then(
                if (art != null) Modifier.skinArt(art)
                else Modifier.clip(shape).background(if (on) Lp.cyanSoft else Color.Transparent)
                    .then(if (on) Modifier.border(1.dp, Lp.cyan, shape) else Modifier)
            )
            .clip(shape)
            // Navigation: a Tab with its selection announced
            .semantics {
                role = Role.Tab; selected = on
            }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A server tab shows that server's icon in place of the vector icon, which is then
        // ignored.
        if (server != null) ServerIcon(server, 20.dp)
        else Icon(icon, null, Modifier.size(17.dp), tint = art?.text ?: if (on) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(8.dp))
        // Brand art text colour wins over the default colours for both selected and unselected
        // tabs.
        Text(text, color = art?.text ?: if (on) Lp.ink else Lp.ink.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        if (tag != null) { Spacer(Modifier.width(8.dp)); Tag(tag.first, tag.second) }
    }
}

// The servers list is a card-per-server grid that reflows to the available width: one column
// on a phone (and any narrow pane), two at typical tablet/desktop widths, three only when
// there is real room.
fun gridCols(width: Dp): Int = when {
    // The widest check must come first. For example, 768dp gives 2 columns, exactly 1000dp gives
    // 3, and 519dp gives 1.
    width >= 1000.dp -> 3
    width >= 520.dp -> 2
    else -> 1
}

@Composable
fun ServerGrid(c: Controller, servers: List<Server>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is re-read on every resize, so the column count follows the pane width.
        GridOf(servers, gridCols(maxWidth), Spacing.cardGap) { server -> ServerCard(c, server) }
    }
}

/** Honest role label: says what a server actually is — never "backup" for something not
 *  marked as one. */
private fun roleLine(s: Server): String = when (Roles.of(s)) {
    // This `when` has no else branch, so a new role value will not compile until it has its own
    // label.
    org.zalvotix.admin.app.Role.ZALVOTIX -> "ZalvoTix server"
    org.zalvotix.admin.app.Role.BACKUP -> "Backup Server"
    org.zalvotix.admin.app.Role.MEMBER -> "A server you joined"
    org.zalvotix.admin.app.Role.OTHER -> "Server"
}
