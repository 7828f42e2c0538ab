/*
 * Shows a server's links in a sheet with a read view and an edit view. The read view checks each
 * address with WebAddress.normalise. A null or empty result marks the link as bad and leaves it
 * untappable; any other link opens through the controller. The edit view works on a state list of
 * rows, which Save hands to the controller. The sheet leaves the edit view only when the
 * controller accepts them.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Server

/** A server's links: a tap opens one. Edit links changes them, and a server with none starts there. */
@Composable
fun LinksSheet(c: Controller, s: Server, close: () -> Unit) {
    // Keyed on the server id, so opening another server resets the mode; a server with no links
    // opens straight into editing.
    var editing by remember(s.id) { mutableStateOf(s.links.isEmpty()) }
    // Rebuilt from the saved links each time the mode or server changes, so typed rows never
    // outlive a mode switch. With 0 links this gives one blank row to type into; with 2 links it
    // gives 2 rows.
    val rows = remember(s.id, editing) { s.links.ifEmpty { listOf(PanelLink("", "")) }.toMutableStateList() }
    // Set by a Save that the controller turns down, and cleared by the next Save it accepts.
    var refused by remember(s.id) { mutableStateOf(false) }
    LpSheet("Links", s.name, onClose = close, icon = LpIcons.link) {
        if (!editing) {
            s.links.forEachIndexed { i, l ->
                val bad = WebAddress.normalise(l.url).isNullOrEmpty()
                // A bad link gets a plain Modifier, so tapping it does nothing.
                EntryBox(i == 0, if (bad) Modifier else Modifier.clickable(role = Role.Button) { c.openUrl(l.url) }) {
                    LinksSheetEntryContent(l, bad)
                }
            }
            PillButton("Edit links", LpIcons.edit, { editing = true }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        } else {
            rows.forEachIndexed { i, l ->
                LpField("Name", l.label, { rows[i] = l.copy(label = it) }, placeholder = "Router")
                LpField("Address", l.url, { rows[i] = l.copy(url = it) }, placeholder = "https://router.lan")
            }
            if (refused) NoteLine("Not a web address. Fix it, then save.", Lp.amber, LpIcons.warn)
            // Save stores the inverse of what saveLinks returns. On false the rows stay as typed
            // and the warning shows above.
            ButtonRow(listOf(
                Btn("Add a link", LpIcons.plus, PillStyle.OUTLINED) { rows.add(PanelLink("", "")) },
                Btn("Save", LpIcons.check) { refused = !c.saveLinks(s.id, rows); if (!refused) editing = false },
            ))
        }
    }
}

@Composable
private fun ColumnScope.LinksSheetEntryContent(link: PanelLink, bad: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconBadge(
            if (bad) LpIcons.warn else LpIcons.external,
            if (bad) Lp.amber else Lp.cyan,
            36.dp
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val shown = link.label.ifBlank { link.url.substringAfter("://") }
            OneLine(shown, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            if (bad) {
                Text(
                    "Not a web address. Fix it with Edit links.",
                    color = Lp.amber,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (link.label.isNotBlank()) {
                OneLine(
                    link.url.substringAfter("://").trimEnd('/'),
                    MaterialTheme.typography.bodySmall,
                    Lp.faint
                )
            }
        }
        // The arrow appears only on rows a tap can open.
        if (!bad) {
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
