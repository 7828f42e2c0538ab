package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope

// Works out, for each known domain, its home server, its registrar and DNS facts, and the rows
// shown for servers and for unlinked domains.
class DomainsHub(private val controller: Controller) {

    /** Registrar and expiry date found for one domain by an RDAP lookup. */
    class RdapFacts(val registrar: String?, val expires: String?)

    // Domains reported by each provider, keyed by provider id.
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()

    // What the live lookup found for each domain, keyed by domain name.
    private val live = mutableStateMapOf<String, LiveFacts>()

    // Domain names seen on each server, keyed by server id.
    private val serverDomains = mutableStateMapOf<String, List<String>>()

    // RDAP answers, keyed by domain name.
    private val rdap = mutableStateMapOf<String, RdapFacts>()

    /**
     * Tries the user's link first, then a server that reported the domain, then the first server
     * with evidence. A link to a server id that no longer exists falls through to the next source.
     */
    fun homeOf(d: String): Server? =
        controller.settings.domainServers[d.lowercase()]
            ?.let { id -> controller.servers.firstOrNull { it.id == id } }
            ?: controller.servers.firstOrNull {
                serverDomains[it.id].orEmpty().contains(d.lowercase())
            }
            ?: ServerScope.evidence(controller.servers, managed(d), d)
                .firstOrNull()

    /** The domains whose home is this server, and the domains homed elsewhere that are also seen on it. */
    fun rowsFor(s: Server): Pair<List<DomainRow>, List<DomainRow>> {
        // Rows are built once, so both lists come from the same snapshot. A row homed here is
        // never also in the second list.
        val all = rows()
        return all.filter { it.home?.id == s.id } to
            all.filter { it.home?.id != s.id && it.alsoOn.any { m -> m.id == s.id } }
    }

    /** The rows that have no home server. */
    fun unlinked(): List<DomainRow> = rows().filter { it.home == null }

    /** The user says which server a domain lives on, or clears that link when serverId is null. */
    fun link(d: String, serverId: String?) {
        // Lowercased, so names that differ only in case share one link.
        val n = d.lowercase()
        // Both the lowercased and the as-given keys leave the left-alone list, because isElsewhere
        // matches either form. Clearing a link keeps the list as it is.
        controller.updateSettings(
            controller.settings.copy(
                domainServers = if (serverId == null) controller.settings.domainServers - n
                else controller.settings.domainServers + (n to serverId),
                domainGuessed = controller.settings.domainGuessed - n,
                // Linking a domain to a server takes it off the list of things left alone.
                leftAlone = if (serverId == null) controller.settings.leftAlone
                    else controller.settings.leftAlone - setOf("domain:" + n, "domain:$d"),
            )
        )
    }

    /** Whether a row without a home server was marked as living elsewhere. */
    fun isElsewhere(r: DomainRow): Boolean =
        r.home == null &&
            (("domain:" + r.name) in controller.settings.leftAlone ||
                ("domain:" + r.name.lowercase()) in controller.settings.leftAlone)

    /** Rows with no home server that were not marked as living elsewhere. */
    fun needServer(rows: List<DomainRow> = rows()): List<DomainRow> =
        rows.filter { d ->
            d.home == null && !isElsewhere(d)
        }

    /** Marks a domain as living elsewhere, so it is left alone. */
    fun useElsewhere(d: String) {
        val n = d.lowercase()
        val key = "domain:$n"
        // The key is added only when it is missing, so it is never listed twice.
        controller.updateSettings(
            controller.settings.copy(
                leftAlone = if (key in controller.settings.leftAlone)
                    controller.settings.leftAlone else controller.settings.leftAlone + key,
                // It also loses any server link and any guessed link.
                domainServers = controller.settings.domainServers - n,
                domainGuessed = controller.settings.domainGuessed - n,
            )
        )
    }

    /**
     * One row per known domain, joining what the providers, the live lookup and RDAP report about it.
     */
    fun rows(): List<DomainRow> {
        // Read so that anything built from rows() is recomputed when the secrets change.
        controller.secretsRev
        return allNames().map { d ->
            // Every provider's entry for this domain, paired with the provider id.
            val sightings = inventory.entries.flatMap { (provider, domains) ->
                domains.filter { it.name == d }.map { provider to it }
            }
            // If several providers list the domain, the first sighting in inventory order wins.
            val reg = sightings.firstOrNull { it.second.registered }
            val dns = sightings.firstOrNull { it.second.hostsDns }
            val prov = managed(d)
            val live = this.live[d]
            // The DNS provider's flag wins over the live lookup's.
            val servesDnssec = dns?.second?.dnssec ?: live?.ds
            val dsRecords = dns?.second?.ds ?: emptyList()
            // The zone is signed, but no DS record is published at the registrar.
            val note = if (dns?.second?.dnssec == true && live?.ds == false)
                "deSEC signs the zone, but the registrar does not have the DS record yet, so DNSSEC is not on."
            else null
            // For a signed deSEC zone, DNSSEC counts as ready only once the live lookup sees the
            // DS record, and is unknown if there is no live answer. Otherwise the provider's flag
            // is used, or the live lookup's.
            val dnssecReady =
                if (dns != null && dns.second.dnssec == true && dns.first == "desec") live?.ds else servesDnssec
            // The DS instruction applies only when records are known and the live lookup finds
            // none published. When the signing note is set, it is shown instead.
            val dnssecTask = if (dsRecords.isNotEmpty() && live?.ds == false)
                note ?: ("The registrar needs this DS record: " + dsRecords.first())
            else note
            // The registrar provider's date wins over RDAP's.
            val expires = reg?.second?.expires ?: rdap[d]?.expires
            DomainRow(
                // name
                d,
                // registrar
                reg?.let { controller.providers.info(it.first)?.name ?: it.first }
                    ?: prov?.registrar ?: rdap[d]?.registrar,
                // DNS host
                dns?.first,
                live,
                dnssecReady,
                dnssecTask,
                expires,
                // days left
                expires?.let { daysUntil(it) },
                reg?.second?.autoRenew,
                serversOf(d),
                // managed here, but no provider lists it
                prov != null && sightings.isEmpty(),
                prov?.mail ?: false,
                // WHOIS privacy
                reg?.second?.privacy,
                // home
                homeOf(d),
                // also on: other servers with evidence of this domain
                ServerScope.evidence(controller.servers, prov, d).filter { it.id != homeOf(d)?.id },
            )
        }
    }
}
