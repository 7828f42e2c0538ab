package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.ServerScope

/** Leading tile for a domain row: the provider's logo when one is known, else a TLD tile. */
@Composable
fun DomainLead(name: String, registrar: String?) {
    // sellerName can be null, so the logo check tries both the registrar and the seller name.
    val seller = sellerName(registrar)
    // A known registrar or brand earns its logo; everything else gets a plain TLD tile.
    if (registrar != null &&
        (ProviderLogos.find(registrar) != null || (seller != null && ProviderLogos.find(seller) != null))
    ) ProviderLogo(seller ?: registrar, 42.dp, seller)
    else TldTile(name)
}

/** Every domain, grouped by whether it needs a server, sits on one, or is used elsewhere. */
@Composable
fun AllDomainsPage(c: Controller) {
    // Keyed on Unit, so the refresh runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { c.domains.refresh() }
    // Read so that changes to them recompose this page.
    c.secretsRev
    c.settings
    val hub = c.domains
    val servers = ServerScope.managed(c.servers)
    val rows = hub.rows()

    val loose = hub.needServer(rows)
    val offServer = rows.filter { hub.isElsewhere(it) }
    // Only rows with a home go here, which is why row.home!! in this group cannot throw.
    val homed = rows.filter { it.home != null }
    val (title, line) = AllDomainsWords.answer(rows.size, loose.size, offServer.size)

    LinkRefusedCards(c)

    StatusCard(
        when {
            // Unplaced domains are checked first so they always warn. An empty list is plain
            // rather than good.
            loose.isNotEmpty() -> Tone.WARN
            rows.isEmpty() -> Tone.PLAIN
            else -> Tone.GOOD
        }, title, line, LpIcons.globe,
    )

    // Options for the "move to" pickers. Empty id = used off every server.
    val targets = servers.map { PickOption(it.id, it.name, LpIcons.server) } + PickOption("", "Not on my servers", LpIcons.x)

    // Moves a domain to one of the servers, or marks it as used elsewhere.
    @Composable
    fun picker(targets: List<PickOption<String>>, hub: DomainsHub, domain: String, current: String?, placeholder: String?) {
        // "?" stands for no choice yet. It must differ from the empty id, or a domain with no
        // server would show as already "Not on my servers".
        OptionPicker(
            title = domain, options = targets, current = current ?: "?", onPick = { id ->
            if (id.isNullOrEmpty()) hub.useElsewhere(domain) else hub.link(domain, id)
        }, placeholder = placeholder,
        )
    }

    if (loose.isNotEmpty()) PageCard(LpIcons.folder, "Needs a server", AllDomainsWords.looseCard(loose.size)) {
        for (row in loose) PageRow(
            icon = null,
            title = row.name, subtitle = row.registrar?.let { "Bought from ${sellerName(it) ?: it}" } ?: "Not on a server yet",
            leading = { DomainLead(row.name, row.registrar) }, trailing = {
            picker(targets, hub, row.name, current = null, placeholder = "Choose a server first")
        }, onClick = { c.screen = Screen.DomainView(row.name) },
        )
    }

    if (homed.isNotEmpty()) PageCard(
        LpIcons.globe, "On a server", AllDomainsWords.placedCard(homed.size),
    ) {
        // The current server's id is passed in so the picker shows where the domain sits now.
        for (row in homed) PageRow(
            icon = null,
            title = row.name, subtitle = "On ${row.home!!.name}",
            leading = { DomainLead(row.name, row.registrar) }, trailing = { picker(targets, hub, row.name, row.home?.id, null) },
            onClick = { c.screen = Screen.DomainView(row.name) },
        )
    }

    if (offServer.isNotEmpty()) PageCard(
        LpIcons.globe, "Used elsewhere", AllDomainsWords.elsewhereCard(offServer.size),
    ) {
        for (row in offServer) PageRow(
            icon = null,
            title = row.name, subtitle = row.registrar?.let { "Bought from ${sellerName(it) ?: it}" } ?: "Not on your servers",
            leading = { DomainLead(row.name, row.registrar) },
            trailing = { picker(targets, hub, row.name, current = null, placeholder = "Move it to a server") },
            onClick = { c.screen = Screen.DomainView(row.name) },
        )
    }

}

/** A 42dp tile with the domain's ending, for a domain whose seller has no logo. */
@Composable
private fun TldTile(name: String) {
    androidx.compose.foundation.layout.Box(
        androidx.compose.ui.Modifier.size(42.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(Lp.cyan.copy(alpha = 0.12f)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        androidx.compose.material3.Text(
            "." + name.substringAfterLast('.'),
            color = Lp.cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
    }
}
