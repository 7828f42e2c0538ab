package org.zalvotix.admin.model

import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice

/** Single-server scope migration.
 *
 *  Domains and costs used to carry no server id. This object adds the
 *  missing ids additively and provides the claim matchers for a server:
 *  strong evidence wins, and a single managed server falls back to itself.
 *  Backfilled domain links are flagged in domainGuessed. */
object ServerScope {

    /**
     * Raising this reruns the domain and cost linking once on the next migrate.
     */
    const val VERSION = 1

    /** Servers that are not paired in as members. */
    fun managed(servers: List<Server>) = servers.filter { it.paired?.isMember != true }

    private fun host(s: Server): String =
        s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')
            ?.lowercase() ?: ""

    /** Servers claiming a domain, strongest evidence first: exact host match,
     *  linked server ids / mail server id, then hosts below the domain. */
    fun evidence(servers: List<Server>, managed: ManagedDomain?, domain: String): List<Server> {
        val d = domain.lowercase()
        val mine = managed(servers)
        val exactHost = mine.filter { host(it) == d }
        val linked = mine.filter { managed?.serverIds?.contains(it.id) == true || managed?.mailServerId == it.id }
        val subdomains = mine.filter { host(it).endsWith(".$d") }
        // distinctBy keeps the first occurrence, so a server found by several rules stays at its
        // strongest rank.
        return (exactHost + linked + subdomains).distinctBy { it.id }
    }

    /** Best id for a domain — evidence first, then the single-managed-machine
     *  fallback. Null = nobody claims it. */
    fun pickServer(servers: List<Server>, managed: ManagedDomain?, domain: String): String? =
        evidence(servers, managed, domain).firstOrNull()?.id
            ?: managed(servers).singleOrNull()?.id

    /** Link domains that lack a server id. Returns settings unchanged
     *  when nothing was added. */
    fun linkDomains(servers: List<Server>, settings: Settings, names: Collection<String>): Settings {
        val add = mutableMapOf<String, String>()
        names.map { it.lowercase() }.distinct().forEach { dom ->
            if (dom !in settings.domainServers) {
                val mdom = settings.domains.find { it.name == dom }
                pickServer(servers, mdom, dom)?.let { add[dom] = it }
            }
        }
        // The same instance comes back, so callers can tell nothing was added.
        if (add.isEmpty()) return settings
        // Backfilled links are flagged as guesses.
        return settings.copy(domainServers = settings.domainServers + add,
            domainGuessed = settings.domainGuessed + add.keys)
    }

    /** Resolve one CostEntry's binding server. An existing explicit serverId
     *  wins; key provenance second; server/domain/storage kinds only when
     *  there is exactly one managed machine. */
    fun costServer(servers: List<Server>, domainServers: Map<String, String>, e: CostEntry): String? {
        e.serverId?.let { return it }
        val k = e.key
        return when {
            // "server:ovh:ns123" binds to the server whose provider serviceName is "ns123".
            k.startsWith("server:ovh:") -> servers.find {
                it.provider.serviceName == k.removePrefix("server:ovh:") }?.id
            k.startsWith("domain:") -> domainServers[k.removePrefix("domain:").lowercase()]
            e.kind in setOf("server", "domain", "storage") ->
                managed(servers).singleOrNull()?.id
            else -> null
        }
    }

    /** Every domain the books or our DNS know about — the sweep for the
     *  one-shot backfill. */
    fun knownDomains(s: Settings): List<String> =
        (s.domains.map { it.name } + s.dnsOwn.keys +
            s.domainOrders.map { it.domain } +
            s.costs.filter { it.key.startsWith("domain:") }.map { it.key.removePrefix("domain:") })
            .map { it.lowercase() }.distinct()

    /** Replaces a dnsProvider of "same" ("same" is never a registrar): it
     *  becomes "ovh" when the domain's linked server is an OVH machine,
     *  otherwise null. */
    fun realDnsCompany(servers: List<Server>, settings: Settings): Settings {
        if (settings.domains.none { it.dnsProvider == "same" }) return settings
        val domains = settings.domains.map { d ->
            if (d.dnsProvider != "same") return@map d
            // The explicit domain link wins; otherwise the first serverId that resolves is used.
            val own = settings.domainServers[d.name]?.let { id -> servers.find { it.id == id } }
                ?: d.serverIds.firstNotNullOfOrNull { id -> servers.find { it.id == id } }
            d.copy(dnsProvider = if (own != null && own.provider?.type == ProviderType.OVH)
                "ovh" else null)
        }
        return settings.copy(domains = domains)
    }

    /** Idempotent repair for WG peers whose serverId references no existing
     *  server: the peer is rebound to the current server via its pairing
     *  binding (`serverId`) or its endpoint / LAN endpoint. Ambiguous or no
     *  match → left unchanged; if the target collides with another peer of
     *  the device → left unchanged. */
    fun fixPeerIds(servers: List<Server>, settings: Settings): Settings {
        val ids = servers.map { it.id }.toSet()
        var changed = false
        val devices = settings.vpnDevices.map { dev ->
            val peers = dev.peers.map { p ->
                if (p.serverId in ids) return@map p
                val owner = peerOwner(servers, p) ?: return@map p
                // Identity check leaves the peer itself out; rebinding is skipped when another
                // peer of this device already points at the owner.
                if (dev.peers.none { it !== p && it.serverId == owner.id }) {
                    changed = true
                    p.copy(serverId = owner.id)
                } else p
            }
            dev.copy(peers = peers)
        }
        // Returns the same instance when no peer was rebound.
        return if (changed) settings.copy(vpnDevices = devices) else settings
    }

    private fun peerHost(a: String?): String? =
        a?.substringBeforeLast(':', a)?.trim('[', ']')

    private fun peerOwner(servers: List<Server>, p: DevicePeer): Server? =
        servers.find { it.paired?.serverId == p.serverId }
            ?: listOfNotNull(peerHost(p.endpoint), peerHost(p.lanEndpoint))
                .filter { it.isNotBlank() }
                .let { eps ->
                    if (eps.isEmpty()) null
                    else servers.filter { s -> eps.any { ep ->
                        s.host.equals(ep, true) ||
                            s.paired?.addresses.orEmpty().any { a ->
                                a.substringAfter("://").substringBefore('/')
                                    .substringBeforeLast(':', "").equals(ep, true) } } }
                        .singleOrNull()
                }

    /** The migration pass. The repairs run every time; linking domains and
     *  costs to servers runs once, below VERSION.
     *  Pure: returns new settings, persists nothing. */
    fun migrate(servers: List<Server>, settings0: Settings): Settings {
        // The repairs come before the version check so they run on every pass, even after the
        // one-shot linking is done.
        val s = fixPeerIds(servers, realDnsCompany(servers, settings0))
        if (s.scopeVersion >= VERSION) return s
        val linked = linkDomains(servers, s, knownDomains(s))
        // Costs that already carry a serverId are left as they are.
        val costs = linked.costs.map { c -> if (c.serverId != null) c
            else costServer(servers, linked.domainServers, c)?.let { c.copy(serverId = it) } ?: c }
        return linked.copy(costs = costs, scopeVersion = VERSION)
    }
}
