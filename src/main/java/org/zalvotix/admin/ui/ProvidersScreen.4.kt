package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Hosting

/**
 * Card listing the companies found for the servers' IPs and the managed domains.
 * Rows added by hand are not clickable; the others open their provider.
 */
@Composable
private fun FoundCompanies(c: Controller) {
    // Keyed on the counts only, so the lookups rerun when a server or domain is added or removed,
    // not when an existing one changes its address.
    LaunchedEffect(c.servers.size, c.settings.domains.size) {
        c.servers.forEach { sv ->
            if (Hosting.linkedOf(sv) != null) return@forEach
            val ip = c.dnsWanted.ipOf(sv) ?: return@forEach
            c.netOwners.ensure(c, ip, sv.name)
        }
        c.settings.domains.forEach { c.companies.loadDomain(it.name) }
    }
    val found = foundCompanies(c)
    // With nothing found, the whole card is left out.
    if (found.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.search, "Found on your servers", "${found.size} found \u00b7 no login needed to find them") { }
        VSpace(6)
        found.forEach { f ->
            val open = { f.id?.let { c.providers.open(it) }; Unit }
            EntryBox(false, Modifier.clip(RoundedCornerShape(14.dp)).then(if (!f.byHand) Modifier.clickable(role = Role.Button) { open() } else Modifier), false) {
                Icon(serviceIcon(f.what), null, modifier = Modifier.size(18.dp))
                Column(Modifier.weight(1f)) {
                    Text(f.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("${f.firm} \u00b7 ${f.what}", fontSize = 12.sp)
                }
                if (!f.byHand) Text("Open", fontSize = 13.sp, modifier = Modifier.clickable(onClick = open))
            }
        }
    }
}
