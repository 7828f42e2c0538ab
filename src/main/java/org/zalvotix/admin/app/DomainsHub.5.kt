package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server

/** Domains-Hub: sammelt jede Domain (Inventar, eigene Domains, Server) und deren Live-DNS-Fakten
 * (Nameserver, DNSSEC, Provider, Abgleich der eigenen Einträge). */
class DomainsHub(internal val c: Controller) {
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()
    val live = mutableStateMapOf<String, LiveFacts>()
    /** server.id → Hostnamen, die dort liegen. */
    private val serverDomains = mutableStateMapOf<String, List<String>>()
    /** Namen, für die gerade ein Live-Refresh läuft — verhindert doppelten Scan. */
    private val liveBusy = HashSet<String>()

    /**
     * Names are lowercased before distinct(), so the same domain from inventory, settings and
     * servers is scanned once; sorting keeps the scan order stable.
     */
    private fun allNames(): List<String> = (inventory.values.flatten().map { it.name } +
        c.settings.domains.map { it.name } + serverDomains.values.flatten())
        .map { it.lowercase() }.distinct().sorted()

    /** Registrar-Fakten einer Domain (RDAP). */
    class RdapFacts(val registrar: String?, val expires: String?)
    private val rdap = mutableStateMapOf<String, RdapFacts>()

    /** Lädt fehlende oder veraltete Live-Fakten nach; force lädt alle neu. */
    fun refreshLive(force: Boolean = false) {
        // Fehlgeschlagene Lookups dürfen nicht für immer leer bleiben.
        if (force) rdap.keys.filter { rdap[it]?.let { f -> f.registrar == null && f.expires == null } == true }.forEach { rdap.remove(it) }
        allNames().forEach { d ->
            lookRdap(d)
            val old = live[d]
            // Schon frisch und nicht erzwungen → überspringen.
            if (!force && old != null && (c.p.now() - old.at) < 30 * 60_000L) return@forEach   // 30 Min frisch genügt
            // add() returns false if a refresh for this name is already running, so it is not
            // started twice.
            if (!liveBusy.add(d)) return@forEach
            c.scope.launch {
                // The finally block clears the busy mark even if the lookup throws; the old facts
                // then stay in place.
                try { live[d] = withContext(c.p.io) { liveOf(d) } } finally { liveBusy.remove(d) }
            }
        }
    }

    /** Jede Domain bekommt Live-Fakten (fehlende nachladen). */
    suspend fun ensureLive() {
        // Failures are swallowed, so the name stays without facts and is retried on the next call.
        allNames().forEach { d -> if (live[d] == null) runCatching { live[d] = withContext(c.p.io) { liveOf(d) } } }
    }

    internal fun liveOf(d: String): LiveFacts {
        val l = lookup
        val ns = l.nameservers(d)
        val reached = ns.isNotEmpty()
        // Null means unknown because no nameserver answered, which is not the same as false.
        val dnssec = if (reached) l.hasDs(d) else null
        var issues = 0; var checked = 0
        if (reached) {
            c.settings.dnsOwn[d].orEmpty().take(14).forEach { o ->   // bis 14 eigene Einträge je Domain direkt abgleichen
                val a = l.authoritative(d, Zone.fqdn(o.name, d), o.type, ns) ?: return@forEach
                checked++
                val got = a.of(o.type).map { Zone.norm(o.type, it.data) }
                // Only missing expected values count as an issue; extra served values do not.
                if (!o.values.all { it in got }) issues++
            }
        }
        return LiveFacts(ns, reached, dnssec, DnsCompany.of(ns), issues, checked, c.p.now())
    }

    /** Verwaltete Domain mit diesem Namen, oder null. */
    fun managed(name: String): ManagedDomain? = c.settings.domains.firstOrNull { it.name == name.lowercase() }

    /** Alle Server, auf denen eine Domain liegt: Hostname der Web-URL, dort gefundene Hostnamen,
     *  Zuordnung der verwalteten Domain oder manuelle Zuweisung. */
    fun serversOf(d: String): List<Server> {
        val md = managed(d)
        return c.servers.filter { s ->
            val host = s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')?.lowercase().orEmpty()
            host == d || host.endsWith(".$d") || d in serverDomains[s.id].orEmpty() ||
                s.id in md?.serverIds.orEmpty() || md?.mailServerId == s.id ||
                c.settings.domainServers[d.lowercase()] == s.id   // manuell gesetzt
        }
    }

    companion object
}
