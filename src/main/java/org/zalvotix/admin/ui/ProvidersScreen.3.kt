package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue

/** A company whose bill you could be paying but aren't linked to. */
data class FoundRow(val id: String, val name: String, val line: String)

/**
 * Linked: the opened accounts and the connected providers, shown only
 * when there is at least one.
 */
@Composable
private fun LinkedCompanies(c: Controller) {
    val hub = c.providers
    /**
     * A list snapshot, so the remember key below compares by content.
     */
    val linked = hub.connectedIds.toList()
    // Re-read the provider's zones when the number of domains or the
    // connected providers change.
    val domainKey = c.settings.domains.size
    val conns = remember(domainKey, linked) { c.domains.rows() }
    if (linked.isEmpty() && c.accounts.isEmpty()) return

    LpCard {
        CardTitle(LpIcons.Link, "Linked", null) {}
        VSpace(6)
        if (linked.isEmpty() && c.accounts.isEmpty()) EntryBox(enabled = false) {}
        // Each account opens its own account screen.
        c.accounts.forEach { conn ->
            CompanyRow("ovh", "${conn.name} · ${conn.endpoint.uppercase()}", emptyList()) {
                c.setScreen(Screen.Account(conn))
            }
        }
        linked.forEach { id ->
            val family = ProviderCatalogue.baseId(id)
            // A server counts when its company name, lowercased, equals the base id; servers with
            // no company never count.
            val servers = c.servers.count { companyOf(it)?.lowercase() == family }
            // Domains without an edit host are never counted.
            val domains = conns.count { it.editHost?.let { h -> ProviderCatalogue.baseId(h) } == family }
            val (label, colour) = stateLook(hub.state(id))
            val tags = buildList {
                // Singular only for exactly one, e.g. 1 → "1 server", 3 → "3 servers".
                if (servers > 0) add((if (servers == 1) "1 server" else "$servers servers") to Lp.cyan)
                if (domains > 0) add((if (domains == 1) "1 domain" else "$domains domains") to Lp.cyan)
                // Green and cyan states are fine; any other state is shown as a tag.
                if (colour != Lp.green && colour != Lp.cyan) add(label to colour)
            }
            CompanyRow(family, hub.displayName(id), tags) { hub.open(id) }
        }
    }
}

/**
 * Found: companies that host your servers or your domains and that you
 * aren't linked to — names only.
 */
fun foundCompanies(c: Controller): List<FoundRow> {
    // Compared by base id, so linking any variant of a provider hides the whole family here.
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    val byId = LinkedHashMap<String, FoundRow>()
    fun add(id: String, name: String, line: String) {
        if (id in linked) return
        // An existing row is kept only if its line mentions "hosted your"; otherwise the latest
        // add for an id replaces it, while the map keeps that id's first position.
        byId[id] = byId[id]?.takeIf { it.line.contains("hosted your") } ?: FoundRow(id, name, line)
    }
    c.servers.forEach { server ->
        // Member servers are skipped; only companies found by lookup count.
        if (server.paired?.isMember == true) return@forEach
        val hosted = hostedBy(c, server)
        if (hosted?.how == HostedBy.How.LOOKUP) {
            val host = hosted.company ?: return@forEach
            add(host.id, host.name, "Hosts ${server.name}")
        }
    }
    c.companies.domain.forEach { (domain, found) ->
        if (found != null) add(found.id, found.name, "Your domain company · $domain")
    }
    return byId.values.toList()
}
