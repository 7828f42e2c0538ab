/*
 * Renders the DNS records page for one domain. It asks the controller's dnsZone hub to load the
 * domain, then reads the hub's docs, busy and failed maps on each recomposition. Until a document
 * exists it shows a status card. After that it shows grouped records, each group trimmed to
 * pending records unless the page's show-all flag is on.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.StepMode

@Composable
fun DnsRecordsPage(c: Controller, domain: String) {
    val hub = c.dnsZone
    // Keyed on domain, so the load runs on first composition and again only when the domain
    // changes, not on every recomposition.
    LaunchedEffect(domain) { hub.load(domain) }
    // With no server known for the domain, the page draws nothing at all.
    val server = hub.serverOf(domain) ?: return
    val doc = hub.docs[domain]
    val row = c.domains.row(domain)
    val busy = hub.busy[domain] == true
    // One flag serves every group, so toggling any group's row expands or collapses all groups; it
    // resets when the domain changes.
    var showAll by remember(domain) { mutableStateOf(false) }
    val clip = LocalClipboardManager.current

    // While no document is loaded, only the title with its refresh control and any failure message
    // are shown.
    if (doc == null) {
        LpCard {
            CardTitle(LpIcons.list, "DNS records",
                sub = if (busy) "Reading ${server.name}…" else null,
                info = { DnsRecordsRefresh(busy, hub, domain)() })
            hub.failed[domain]?.let {
                VSpace(8)
                NoteLine(it, Lp.muted, LpIcons.infoCircle)
            }
        }
        return
    }

    // Any mode other than the two known strings is treated as check-only.
    val mode = when (doc.mode) {
        "automatic" -> StepMode.AUTO
        "manual" -> StepMode.MANUAL
        else -> StepMode.CHECK
    }
    val bad = doc.toLookAt
    val groupNames = listOf("ZalvoTix", "App records", "Your own records")

    LpCard(highlight = bad > 0) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            with(DnsRecordsBody(bad, mode, hub, domain, doc, server)) { invoke() }
        }

        // The entry box stays visible when the domain is unlinked or when complete is anything but
        // true.
        if (!doc.linked || doc.complete != true) {
            EntryBox() {
                DnsRecordsRowContent(row, c)
            }
        }

        // Groups appear in this fixed order; records whose group matches none of these names are
        // never shown.
        for (g in groupNames) {
            val all = doc.records.filter { it.group == g }
            if (all.isEmpty()) continue
            // Pending means any state other than "ok", so "extra" records count as pending.
            val todo = all.filter { it.state != "ok" }
            // With 5 records and 2 pending, the collapsed view lists 2. When all are ok and
            // collapsed, the list is empty and only the summary and toggle remain.
            val shown = if (showAll) all else todo
            VSpace(12)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(g, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                if (todo.isEmpty()) Text("All sorted (${all.size})",
                    color = Lp.green, style = MaterialTheme.typography.bodySmall)
            }
            shown.forEachIndexed { i, r ->
                val ok = r.state == "ok"
                val extra = r.state == "extra"
                EntryBox() {
                    DnsRecordEntryContent(ok, extra, mode, doc, r, hub, domain, busy, clip)
                }
            }
            // `&&` binds before `||`, so the toggle appears when a group mixes ok and pending
            // records, or when every record is ok, so that group can be expanded and collapsed.
            if (todo.isNotEmpty() && all.size > todo.size || todo.isEmpty()) {
                VSpace(6)
                Row(Modifier.fillMaxWidth().clickableRow { showAll = !showAll }
                    .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (showAll) "Show less" else "Show all ${all.size}",
                        Modifier.weight(1f), color = Lp.cyan,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // At most the first two notes are displayed.
        for (n in doc.notes.take(2)) {
            VSpace(8)
            Text(n, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Plain clickable for the show-all row. */
private fun Modifier.clickableRow(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))
