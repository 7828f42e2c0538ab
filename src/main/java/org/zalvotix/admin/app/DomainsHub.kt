package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.Change
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.HetznerDnsHost
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaHost
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Verification
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.DomainFacts
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(internal val c: Controller) {

    private val controller get() = c

    /** The public DNS lookup, the same one DnsWantedHub uses. */
    internal val lookup get() = c.worldDns

    /** The API base addresses, kept by the provider hub (a sandbox address for Namecheap, say). */
    internal val bases get() = c.providers.bases

    /** server.id → Hostnamen, die dort liegen. */
    internal val serverDomains = mutableStateMapOf<String, List<String>>()

    /** Per-server domain-read state: 0 while a read is in flight, 1 once domains
     *  have been read, 2 when a read failed and nothing has been read yet. */
    internal val serverDomainState = mutableStateMapOf<String, Int>()

    private val serverDomainAt = hashMapOf<String, Long>()

    /** Upper bound for one server's domain read (ms). */
    private var readTimeoutMs = 30_000L

    /** Whether the hostname auto-updater is running. */
    var autoRefresh = false

    /** Reads one server's published hostnames over that server's own SSH channel.
     *
     *  Skipped for paired members, servers without SSH and servers known not to
     *  run ZalvoTix. Also skipped while a read for the server is already in
     *  flight and, unless [force], within ten minutes of a successful read.
     *  A failed read is always retried. */
    suspend fun readServer(s: Server, force: Boolean = false) {
        if (s.paired?.isMember == true || !controller.hasSsh(s)) return
        // Only an explicit false skips the server; null, meaning not yet known, still reads.
        if (s.runsZalvoTix == false) return
        // A second call while a read is in flight returns at once instead of starting another SSH
        // session.
        if (serverDomainState[s.id] == 0) return
        // 600_000 ms is the ten-minute window; a server with no recorded read time counts as read
        // at 0, so it is read.
        if (!force && serverDomainState[s.id] == 1 &&
            controller.p.now() - (serverDomainAt[s.id] ?: 0L) < 600_000L) return
        serverDomainState[s.id] = 0
        val out = try {
            // Sign in and run `dns wanted --json` on the server; the whole read
            // is bounded by readTimeoutMs.
            val read = controller.scope.async(controller.p.io) {
                // A failed sign-in gives null, which is handled below like any failed read.
                if (controller.ssh.signIn(s, false) != SignIn.OK) null else controller.ssh.run(
                    SshCall(SshTo.OfServer(s), controller.bank.who(s),
                        // Try as the zalvotix user, then via non-interactive
                        // sudo, then as the login user; stderr is discarded and
                        // stdin closed so nothing prompts.
                        "{ runuser -u zalvotix -- zalvotix dns wanted --json || sudo -n runuser -u zalvotix -- zalvotix dns wanted --json || zalvotix dns wanted --json; } 2>/dev/null </dev/null", null, 30_000)) }
            // A timeout also yields null, so a slow host counts as a failed read.
            withTimeoutOrNull(readTimeoutMs) { read.await() }
        } catch (ce: CancellationException) {
            // Clear the in-flight state so a cancelled read does not block
            // later reads, then rethrow.
            serverDomainState.remove(s.id)
            throw ce
        } catch (_: Exception) { null }
        // No answer, or exit 255 (ssh itself failed): keep an earlier result
        // (state 1), otherwise mark the read as failed (state 2).
        if (out == null || out.exit == 255) {
            if (serverDomains[s.id] == null) {
                serverDomainState[s.id] = 2
            }
            else serverDomainState[s.id] = 1
            return
        }

        // Output that cannot be parsed gives an empty list, which is stored as a successful read
        // with no domains.
        val domains = DnsWantedDoc.domains(out.out) ?: emptyList()
        serverDomainsRead(s, domains)
        // Record the suffix the host reports, only when it differs from the known one.
        runCatching { DnsWantedDoc.suffix(out.out) }.getOrNull()?.let { sfx ->
            if (controller.networks.suffix(s.id) != sfx) {
                // The suffix is kept under the "netsuffix:<server id>" key in stepChoices;
                // skipping equal values avoids rewriting settings.
                controller.updateSettings(controller.settings.copy(stepChoices = controller.settings.stepChoices + ("netsuffix:" + s.id to sfx)))
            }
        }
        // Assign the domains this server published that no server claims yet.
        val existing = serverDomains[s.id].orEmpty()
        // A domain already claimed by any server, this one included, keeps its owner.
        val fresh = existing.filter { controller.settings.domainServers[it] == null }
        if (fresh.isNotEmpty()) {
            controller.updateSettings(controller.settings.copy(
                domainServers = controller.settings.domainServers + fresh.associateWith { s.id }))
        }
        // Domains guessed for this server and now confirmed by its own read
        // are no longer guesses.
        val mine = (serverDomains[s.id] ?: emptyList()).filter {
            // Runs after the assignment above, so domains claimed just now count as this server's;
            // a guess held by another server stays a guess.
            controller.settings.domainServers[it] == s.id && it in controller.settings.domainGuessed
        }
        mine.takeIf { it.isNotEmpty() }?.let { keep -> controller.updateSettings(controller.settings.copy(
            domainGuessed = controller.settings.domainGuessed - keep.toSet()))
        }
        refreshLive(false)
    }

    /** Stores a finished read of [s]'s domains: the names, read state 1 and the time of the read. */
    private fun serverDomainsRead(s: Server, domains: List<String>) {
        serverDomains[s.id] = domains
        serverDomainState[s.id] = 1
        serverDomainAt[s.id] = controller.p.now()
    }

    /** Whether any server's domain read is in flight. */
    fun readingServers(): Boolean = serverDomainState.values.any { it == 0 }

    /** Connected DNS hosts usable for domain lookups: OVH, deSEC and Namecheap
     *  always; Porkbun, Hetzner DNS and Njalla only when their client is built. */
    fun hostIds(): List<String> =
        (controller.providers.connectedIds +
         if (controller.ovh.connected) listOf("ovh") else emptyList())
            .distinct().filter { id -> ProviderCatalogue.baseId(id).let { it in setOf(
                "ovh", "desec", "namecheap") ||
                (it in setOf("porkbun", "hetzner-dns", "njalla")
                    && controller.providers.info(it)?.built == true) } }

    /*
     * Holds each account's domains, its last read error and whether its address was refused, all keyed
     * by account id.
     */

    // Domains reported by each provider, keyed by provider id.
    val inventory: SnapshotStateMap<String, List<HostDomain>> = mutableStateMapOf()

    // A failed zone read is remembered per provider.
    val inventoryErrors: SnapshotStateMap<String, String> = mutableStateMapOf()

    private var inventoryAt = 0L

    /** Whether a full read of the hosts' domains is running. */
    var listBusy by mutableStateOf(false)
        private set

    // Hosts that answered again after an error; linked again once the refresh is done.
    private val recovered = LinkedHashSet<String>()

    val addressRefused: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    private val ipAtRefusal = HashMap<String, String?>()

    private var lastTryAt: Long = 0L

    val plans = DomainPlans(c, this)

    /** The live DNS host for one account, built from its stored credentials. Null when the account
     *  has none. */
    fun host(id: String): DnsHost? = when (ProviderCatalogue.baseId(id)) {
        "njalla" -> controller.providers.stored(id)?.get("token")?.takeIf { it.isNotBlank() }
            ?.let { NjallaHost(NjallaApi(controller.p.http, it, bases["njalla"] ?: "https://njal.la/api/1/")) }
        "porkbun" -> controller.providers.stored(id)?.let {
            // Missing keys become empty strings, so the host is still built; only Njalla requires a
            // non-blank token.
            PorkbunHost(controller.p.http, it["apiKey"] ?: "", it["secretKey"] ?: "",
                bases["porkbun"] ?: "https://api.porkbun.com/api/json/v3")
        }
        "hetzner-dns" -> controller.providers.stored(id)?.get("token")?.let {
            HetznerDnsHost(controller.p.http, it, bases["hetzner-dns"] ?: "https://dns.hetzner.com/api/v1")
        }
        // OVH is sign-in, not a token: the API handle is taken from the OVH session on demand.
        "ovh" -> if (controller.ovh.connected)
            OvhDnsHost({ OvhCatalogue.subsidiaryFor(controller.p.locale) }, { controller.ovh.api() }) else null
        // deSEC takes the token plus any stored "scoped." entries, without their prefix.
        "desec" -> controller.providers.stored(id)?.let { fields ->
            DesecHost(controller.p.http, fields["token"] ?: return null,
                bases["desec"] ?: "https://desec.io/api/v1",
                fields.filterKeys { it.startsWith("scoped.") }.mapKeys { it.key.removePrefix("scoped.") })
        }
        // Namecheap is reached through its own Http.
        "namecheap" -> controller.providers.stored(id)?.let {
            NamecheapHost(controller.namecheapVia, it["apiUser"] ?: "", it["apiKey"] ?: "",
                it["clientIp"] ?: "", bases["namecheap"] ?: "https://api.namecheap.com")
        }
        else -> null
    }

    /** Reads every server's domains and, unless the cached inventory is still fresh or [force] is
     *  set, every host's domains. */
    fun refresh(force: Boolean = false) {
        // Until autoRefresh is set, refresh does nothing at all.
        if (!autoRefresh) return
        // Each server reachable over SSH that isn't a paired member reads its own domains.
        for (s in controller.servers.toList()) {
            // Server reads are launched and not awaited, so they run even when the host read below is
            // skipped.
            if (controller.hasSsh(s) && s.paired?.isMember != true) controller.scope.launch { readServer(s, force) }
        }
        // While a full host read is running, only the server reads above start.
        if (listBusy) return
        plans.resumeAll()
        // Skip the full read while the inventory is less than ten minutes old.
        if (!force && inventory.isNotEmpty() && controller.p.now() - inventoryAt < 600_000L) {
            refreshLive(false)
            return
        }
        // Set before launching, so a second refresh arriving before the coroutine starts returns at
        // the listBusy check.
        listBusy = true
        lastTryAt = controller.p.now()
        controller.scope.launch {
            try {
            // Hosts are read one after another; an account with no credentials is skipped and keeps its
            // earlier entry.
            for (id in hostIds()) withContext(controller.p.io) { host(id) }?.let { h -> readInventory(id, h) }
            // A connection that was removed has nothing left to reach, so what it held is dropped with it.
            for (id in inventory.keys.toList()) if (id !in hostIds()) { inventory.remove(id); inventoryErrors.remove(id); addressRefused.remove(id) }
            // Errors for accounts that never got an inventory entry are not covered by the loop above.
            for (id in inventoryErrors.keys.toList()) if (id !in hostIds()) { inventoryErrors.remove(id); addressRefused.remove(id) }
            // Stamped even when some hosts failed, so failed hosts wait out the same ten minutes.
            inventoryAt = controller.p.now()
            // Link the servers to the domains now known.
            val fresh = ServerScope.linkDomains(controller.servers.toList(), controller.settings, allNames())
            if (fresh != controller.settings) controller.updateSettings(fresh)
            } finally { listBusy = false }
            refreshLive(force)
            // Recovered hosts are linked only after linkDomains has run with the new names.
            for (id in recovered.toList()) { recovered -= id; afterLink(id) }
        }
    }

    /** Reads each host's domains that have neither been read nor failed yet. */
    suspend fun ensureRead() {
        // A host that failed is not retried here.
        for (id in hostIds()) if (inventory[id] == null && id !in inventoryErrors)
            host(id)?.let { readInventory(id, it) }
    }

    /** Reads one host's domains into [inventory]; a failure is kept in [inventoryErrors]. */
    private suspend fun readInventory(id: String, h: DnsHost) {
        // Cancellation is rethrown first so the catch-all below does not record it as a host failure.
        try {
            val domains = withContext(controller.p.io) { h.domains() }
            inventory[id] = domains; if (id in inventoryErrors) recovered += id
            inventoryErrors.remove(id); addressRefused.remove(id)
        }
        catch (e: CancellationException) { throw e }
        catch (e: DnsException) { inventoryErrors[id] = e.message ?: "Couldn't read the domains."; addressRefused[id] = e.addressRefused; ipAtRefusal[id] = publicIp }
        // It never answered: whatever it answered before stays in the inventory.
        catch (e: Exception) { inventoryErrors[id] = "Couldn't reach ${h.name}." ; addressRefused[id] = false; ipAtRefusal[id] = publicIp }
    }

    val linking: SnapshotStateMap<String, String> = mutableStateMapOf()

    private val publicIpState = mutableStateOf<String?>(null)

    var publicIp: String?
        get() = publicIpState.value
        set(value) { publicIpState.value = value }

    private var ipBusy = false

    suspend fun findIp(): String? {
        // A call made while a lookup is running gets the cached address instead of starting a
        // second request.
        if (ipBusy) return publicIp
        ipBusy = true
        try {
            val found = withContext(controller.p.io) {
                runCatching {
                    controller.p.http.request("GET", "https://api.ipify.org", emptyMap(), "")
                        .body.trim()
                }.getOrDefault("")
            }
            // A failed request becomes "", so an error or a non-address body leaves the previous
            // publicIp in place.
            if (LinkRules.isAddress(found)) publicIp = found.trim()
        } finally {
            ipBusy = false
        }
        return publicIp
    }

    internal fun refusal(hostId: String): Refusal? {
        val why = inventoryErrors[hostId] ?: return null
        // Errors recorded for hosts that no longer exist are ignored.
        if (host(hostId) == null) return null
        return Refusal(hostId, controller.providers.displayName(hostId), why, addressRefused[hostId] == true)
    }

    internal fun refusalFor(companyId: String?, domain: String): Refusal? {
        val hostId = hostIds().firstOrNull { ProviderCatalogue.baseId(it) == companyId } ?: return null
        return if (canEdit(domain)) null else refusal(hostId)
    }

    internal fun refusals(): List<Refusal> =
        inventoryErrors.keys.toList().mapNotNull { refusal(it) }

    fun readAgain() {
        controller.scope.launch { findIp() }
        refresh(force = true)
    }

    fun onResume() {
        if (inventoryErrors.isEmpty()) return
        // Rereads at most once per 60_000 ms (one minute) after the last try.
        if (controller.p.now() - lastTryAt < 60_000) return
        readAgain()
    }

    suspend fun watchNetwork() {
        if (inventoryErrors.isEmpty()) return
        val before = publicIp
        val fresh = findIp()
        // Refreshes only when a known address changes, so a first discovery from null does not
        // force a reread.
        if (fresh != null && before != null && fresh != before) refresh(force = true)
    }

    fun linkingLine(): String? = linking.values.firstOrNull()

    /*
     * Domains reachable through linked DNS provider keys: the zone inventory per
     * provider, live facts per zone, zone moves, and the late-linking flow that
     * runs once a key gets linked.
     */

    // Live facts per zone, kept apart from the cached inventory records.
    internal val live: SnapshotStateMap<String, LiveFacts> = mutableStateMapOf()

    /**
     * Safe late-linking: re-read the provider's zones, point the discovered zones
     * at the serving host, run a wanted-records check on the server(s) that serve
     * them, and apply the wanted records where the DNS records step runs on its own.
     */
    fun afterLink(id: String) {
        controller.scope.launch {
            val name = controller.providers.displayName(id)
            try {
                linking[id] = "Reading your web addresses at $name…"
                host(id)?.let { readInventory(id, it) }

                // A move waiting for a key resumes once a key on its provider gets linked.
                val base = ProviderCatalogue.baseId(id)
                // Iterates over a copy, so starting or reviewing a move can't disturb this loop.
                for ((d, m) in moves.toList()) {
                    // Compared by base id, so a key on any variant of the move's source provider
                    // resumes it.
                    if (m.phase == MovePhase.NEEDS_LINK && m.copyFrom?.let { s -> ProviderCatalogue.baseId(s) } == base) {
                        if (m.zoneReady) reviewRecords(d, m.hostId) else startMove(d, m.hostId)
                    }
                }

                // Re-derive links over every discovered zone.
                val cfg = ServerScope.linkDomains(controller.servers.toList(), controller.settings, allNames())
                // Settings are only pushed when linkDomains returned a different object.
                if (cfg !== controller.settings) controller.updateSettings(cfg)

                // Live facts for each of this provider's zones whose DNS it hosts.
                val mine = (inventory[id] ?: emptyList()).filter { it.hostsDns }.map { it.name.lowercase() }
                for (d in mine) live[d] = withContext(controller.p.io) { liveFactsOf(d) }

                var addedCaa = false
                var didRecords = false
                for (s in controller.servers.toList()) {
                    val mineS = controller.dnsWanted.domainsOf(s).filter { it in mine && controller.dnsWanted.linkedTo(s, it) }
                    if (mineS.isEmpty()) continue
                    linking[id] = "Checking records at $name…"
                    // A non-null check result means this server is skipped.
                    if (controller.dnsWanted.check(s) != null) continue
                    // Taken before the apply, so the closing message reflects what was missing
                    // beforehand.
                    val caaToAdd = controller.dnsWanted.rows[s.id].orEmpty()
                        .any { it.edit.type == "CAA" && it.state == CheckState.MISSING }
                    if (Engine.autoFor(DnsRecordsStep, StepCtx(controller, s.id)) != null) {
                        linking[id] = "Fixing records at $name…"
                        val err = controller.dnsWanted.apply(s)
                        if (err != null) {
                            controller.say(err, true)
                            // A failed apply is reported and excluded from the closing message;
                            // the remaining servers still run.
                            continue
                        }
                        didRecords = true
                        if (caaToAdd) addedCaa = true
                    }
                }

                // The padlock message takes precedence over the general one when both apply.
                if (addedCaa) controller.say("Padlock protection added.")
                else if (didRecords) controller.say("Records at $name are fixed.")
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine stops the flow instead of being recorded as
                // a read error for this provider.
                throw e
            } catch (e: Exception) {
                inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            } finally {
                // Clears the progress message on every outcome, including failure and
                // cancellation.
                linking.remove(id)
            }
        }
    }

    /* Domains-Hub: sammelt jede Domain (Inventar, eigene Domains, Server) und deren Live-DNS-Fakten
     * (Nameserver, DNSSEC, Provider, Abgleich der eigenen Einträge). */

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

    // RDAP answers, keyed by domain name.
    val rdap: SnapshotStateMap<String, RdapFacts> = mutableStateMapOf()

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

    // Works out, for each known domain, its home server, its registrar and DNS facts, and the rows
    // shown for servers and for unlinked domains.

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

    // Holds the state of the domain list and zone pages, and the helpers that add, remove and
    // edit managed domains.

    /**
     * Converts a proleptic Gregorian date to days since 1970-01-01. Years start in March so a leap
     * day falls last, e.g. 1970-01-01 counts as year 1969, doy 306, era 4, and gives 0.
     */
    private fun epochDay(y0: Int, m: Int, d: Int): Long {
        val y = if (m <= 2) y0 - 1 else y0
        // Subtracting 399 before dividing makes the era round down for negative years.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era.toLong() * 146097 + doe - 719468
    }

    /** Whole days from now until an ISO date (negative means past, null when it cannot be parsed). */
    fun daysUntil(iso: String): Int? {
        // Only the first ten characters are read, so a time part after the date is ignored.
        val parts = iso.take(10).split('-').mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        val day = epochDay(parts[0], parts[1], parts[2])
        // Counts whole UTC days, since now() is divided down to its day.
        return (day - controller.p.now() / 86_400_000L).toInt()
    }

    // --- Manually managed domains -----------------------------------------------------------

    var addText by mutableStateOf("")

    var addMessage by mutableStateOf("")

    fun addManual(forServer: String? = null) {
        // A trailing dot and case are dropped so that "Example.org." matches a stored
        // "example.org".
        val name = addText.trim().lowercase().trimEnd('.')
        if (!Zone.validDomain(name)) { addMessage = "That is not a domain name. It looks like example.org."; return }
        if (controller.settings.domains.any { it.name == name }) { addMessage = "$name is already in the list."; return }
        controller.updateSettings(
            controller.settings.copy(
                domains = controller.settings.domains + ManagedDomain(name),
                domainServers = if (forServer != null) controller.settings.domainServers + (name to forServer) else controller.settings.domainServers
            )
        )
        addText = ""; addMessage = ""
        refreshLive(false)
        controller.say("$name added.")
    }

    fun removeManual(d: String) {
        val s = controller.settings
        // The domain's server mapping is dropped along with the entry.
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d }, domainServers = controller.settings.domainServers - d)
        )
        live.remove(d)
    }

    fun setMail(d: String, on: Boolean) {
        val current = managed(d) ?: ManagedDomain(d)
        val s = controller.settings
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d } + current.copy(mail = on))
        )
    }

    fun setMailServer(d: String, serverId: String?) {
        val current = managed(d) ?: ManagedDomain(d)
        val s = controller.settings
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d } + current.copy(mailServerId = serverId))
        )
    }

    // --- DNS zone state ---------------------------------------------------------------------

    var current by mutableStateOf<String?>(null)

    var zone by mutableStateOf<HostZone?>(null)

    var zoneBusy by mutableStateOf(false)

    var zoneError by mutableStateOf("")

    /** When the loaded zone was fetched. */
    var zoneAt by mutableStateOf(0L)

    val backups: SnapshotStateList<ZoneBackup> = mutableStateListOf()

    val changeLog: SnapshotStateList<ChangeLog> = mutableStateListOf()

    var plan by mutableStateOf<Plan?>(null)

    var planTitle by mutableStateOf("")

    var planNotes by mutableStateOf<List<String>>(emptyList())

    var applyPhase by mutableStateOf<ApplyPhase>(ApplyPhase.values().first())

    /** Why the open plan is being made. */
    internal var planReason: String = ""

    var applyMessage by mutableStateOf("")

    var verification by mutableStateOf<List<Verification>>(emptyList())

    internal var form by mutableStateOf<RecordForm?>(null)

    var formError by mutableStateOf("")

    // Zone -> host id a domain's records are being moved to
    internal val moveTarget = HashMap<String, String>()

    // ----------------------------------------------------------- mail

    // DKIM keys handed to the mail spec.
    val mailDkim: SnapshotStateList<DkimKey> = mutableStateListOf()

    /** A mail switch waiting to land with a record change rather than ahead of it. */
    private var pendingMail: Triple<String, Boolean, String?>? = null

    // The domain open in the view, the live zone read, and the current plan
    /** Open a domain's view; refreshes its live checks and reads its zone. */
    fun open(d: String) {
        // Every per-domain field is reset so nothing from the previously open domain shows
        // through.
        current = d
        zone = null
        zoneError = ""
        plan = null
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
        form = null
        mailMessage = ""
        mailDkim.clear()
        dkimMessage = ""
        checkRows = emptyList()
        checkMessage = ""
        ptrMessage = ""
        // Mail doesn't outlive a domain — every open starts blank, seeded from
        // the managed domain's own mail server, else the first server running ZalvoTix.
        val mail = managed(d)
        mailHost = "mail.$d"
        mailIp = ""
        mailServerId = mail?.mailServerId
            ?: controller.servers.firstOrNull { it.runsZalvoTix == true }?.id
        guessIp()
        controller.screen = Screen.DomainView(d)
        refreshLive(force = true)
        loadZone()
    }

    fun row(d: String): DomainRow? = rows().firstOrNull { it.name == d }

    /** The zone a domain's records live in (its managed zone, or the lowercased domain itself). */
    fun zoneOf(d: String): String = managed(d)?.zone ?: d.lowercase()

    /** A record's display name relative to its zone (`@` for the apex, else the subdomain). */
    fun inZone(d: String, name: String): String {
        val z = zoneOf(d)
        // The domain is the zone itself, so the name is already relative.
        if (z == d.lowercase()) return name
        val sub = d.lowercase().removeSuffix(".$z")
        return if (name == "@" || name.isEmpty()) sub else "$name.$sub"
    }

    private fun engine(d0: String): DnsEngine? {
        val d = zoneOf(d0) // records live in the zone, not the domain
        // A pending move wins over the zone's edit host, which wins over the managed DNS provider.
        // All three are looked up by zone, not by the domain name.
        val id = moveTarget[d]
            ?: row(d)?.editHost
            ?: managed(d)?.dnsProvider
            ?: return null
        val h = host(id) ?: return null
        return DnsEngine(h, store, lookup, controller.p.now)
    }

    /** An engine for a name, resolved to its zone first. */
    fun engineFor(d: String): DnsEngine? = engine(d)

    /** Whether this domain's records can be edited: its zone's row names an edit host that is set up. */
    fun canEdit(d0: String): Boolean {
        // The zone's row decides, so a subdomain is editable exactly when its zone is.
        val row = row(zoneOf(d0))
        val id = row?.editHost ?: return false
        return host(id) != null
    }

    /** The name of the host we'd edit on (for display), or null when none is set up. */
    fun hostName(d: String): String? =
        row(d)?.editHost?.let { controller.providers.displayName(it) }

    /** Load (or reload) the zone behind the open domain. */
    fun loadZone() {
        val d = current ?: return
        val e = engine(d)
        refreshBackups(d)
        // Having no host set up is not an error: the view shows no zone and no message. Backups
        // and the log are still loaded.
        if (e == null) { zoneError = ""; zone = null; return }
        zoneBusy = true
        zoneError = ""
        controller.scope.launch {
            try {
                zone = withContext(controller.p.io) { e.host.read(d) }
                zoneAt = controller.p.now()
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            } finally { zoneBusy = false }
        }
    }

    private fun refreshBackups(d: String) {
        // The lists are held by the caller, so they are refilled in place rather than replaced.
        backups.clear(); backups.addAll(store.backups(d))
        changeLog.clear(); changeLog.addAll(store.log(d))
    }

    /** Per-record ownership tag: "all" | "some" | null (unmanaged). */
    fun ownership(d: String, s: RRset): String? {
        val own = store.own(d).firstOrNull { it.key == s.key } ?: return null
        // Only owned values still present in the live set count. Owned values that were removed
        // elsewhere are ignored.
        val mine = own.values.filter { s.values.contains(it) }
        return when {
            mine.isEmpty() -> null
            mine.size == s.values.size -> "all"
            else -> "some"
        }
    }

    // Plans

    /** Build a plan for the given edits and keep it with its title, notes and reason. */
    fun preview(title: String, edits: List<Edit>, notes: List<String> = emptyList(), reason: String = title) {
        val d = current ?: return
        val e = engine(d) ?: return
        // A new preview discards the previous apply result and its verification.
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
        pendingMail = null
        controller.scope.launch {
            try {
                val made = withContext(controller.p.io) { e.preview(d, edits) }
                // The user may have opened another domain while the plan was being built; a plan
                // for the old domain is dropped rather than shown over the new one.
                if (current != d) return@launch
                plan = made; planTitle = title; planReason = reason; planNotes = notes
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            }
        }
    }

    fun previewRestore(b: ZoneBackup) {
        val d = current ?: return
        val e = engine(d) ?: return
        // Clears the outcome of any earlier apply so it is not shown beside the new preview.
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
        controller.scope.launch {
            try {
                val made: Plan = withContext(controller.p.io) { e.previewRestore(d, b) }
                // The operator may have moved to another domain while the plan was drawn up.
                if (current != d) return@launch
                plan = made
                planTitle = "Put back the backup from " + UtcStamp.stamp(b.at)
                planReason = "Restore the backup from " + UtcStamp.stamp(b.at)
                planNotes = emptyList()
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            }
        }
    }

    fun cancelPlan() {
        plan = null
        // Clearing the waiting mail switch here keeps a later, unrelated apply from recording it.
        pendingMail = null
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
    }

    fun apply() {
        val d = current ?: return
        val p = plan ?: return
        val e = engine(d) ?: return
        // Blocks a second apply while one is still running, and plans marked as not applicable.
        if (applyPhase == ApplyPhase.WORKING || !p.canApply) return
        // A preview drawn for another domain is dropped, not applied, so a stale plan can never
        // change records of the domain now shown.
        if (p.domain != d) {
            plan = null
            applyPhase = ApplyPhase.FAILED
            applyMessage = "That preview was for ${p.domain}, not $d, so nothing was changed. Preview it again."
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Saving a backup, then ${e.host.name}"
        controller.scope.launch {
            try {
                val r: Applied = withContext(controller.p.io) { applyPlan(e, d, p) }
                verification = r.verification
                // A mail switch for this domain is only recorded once its records have changed.
                pendingMail?.takeIf { it.first == d }?.let {
                    setMail(d, true)
                    setMailServer(d, it.third)
                }
                // Cleared even when it belonged to another domain, so it cannot land with a later
                // change.
                pendingMail = null
                applyPhase = ApplyPhase.DONE
                applyMessage = "Done. A backup of the old records is kept on this device."
                plan = null
                finishChange(d)
            } catch (x: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = (x.message ?: "The change failed.") +
                    " If anything was half-written, the backup on this device can put it right."
                // The backup is saved before the host is written, so the list is refreshed to show
                // it for putting things right.
                refreshBackups(d)
            } catch (x: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach ${e.host.name}. Nothing is known to have changed; look at the records again."
            }
        }
    }

    private fun finishChange(d: String) {
        loadZone()
        refreshBackups(d)
        // Drops the facts gathered before the change so the refresh does not reuse them.
        live.remove(d)
        refreshLive(true)
    }

    fun undo() {
        val d = current ?: return
        val e = engine(d) ?: return
        if (applyPhase == ApplyPhase.WORKING) return
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Undoing the last change"
        // The open plan was drawn from records the undo replaces, so it is dropped.
        plan = null
        controller.scope.launch {
            try {
                val r: Applied = withContext(controller.p.io) { e.undo(d) }
                verification = r.verification
                applyPhase = ApplyPhase.DONE
                applyMessage = "Undone. The records before the undo are in your backups."
                finishChange(d)
            } catch (x: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = x.message ?: "Couldn't undo."
            } catch (x: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach the DNS host."
            }
        }
    }

    /** The newest change that has not been undone and is not itself an undo. */
    fun lastChange(): ChangeLog? = changeLog.lastOrNull { !it.undone && !it.wasUndo }

    fun recheck() {
        val d = current ?: return
        val e = engine(d) ?: return
        // Nothing is checked when there is no change left to verify against.
        val last = lastChange() ?: return
        controller.scope.launch {
            try {
                verification = withContext(controller.p.io) { e.verify(d, last.changes.map { Change(it.before, it.after) }) }
            } catch (x: CancellationException) {
                throw x
            } catch (x: Exception) {
                applyMessage = "Couldn't reach ${e.host.name}."
            }
        }
    }

    fun newRecord() {
        // New records start as type A with a TTL of 3600 seconds, one hour.
        form = RecordForm(null, "", "A", "3600", "")
        formError = ""
    }

    fun editRecord(s: RRset) {
        // Values are shown one per line for editing.
        form = RecordForm(s, s.name, s.type, s.ttl.toString(), s.values.joinToString("\n"))
        formError = ""
    }

    fun closeForm() {
        form = null
        formError = ""
    }

    // Checking the form
    // -----------------

    /**
     * Check what was typed and, if it holds together, build the change and
     * put it up for approval. Anything wrong is set as the form error and
     * the form stays open.
     */
    fun previewForm() {
        val f = form ?: return
        // Trimmed and lowercased so it compares with the old name, e.g. " WWW " becomes "www" and
        // a blank name becomes "@".
        val name = f.name.trim().lowercase().ifEmpty { "@" }
        val type = f.type.trim().uppercase()
        val ttl = f.ttl.trim().toIntOrNull()
        // Values are one per line; blank lines are dropped, so "a\n\n b" gives ["a", "b"].
        val values = f.values.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val isNew = f.original == null

        if (!Zone.validName(name)) {
            formError = "That name is not valid. Use @ for the domain itself."
            return
        }
        if (ttl == null || ttl !in 60..86400) {
            formError = "The time to live is a number of seconds between 60 and 86400."
            return
        }
        if (values.isEmpty()) {
            formError = "Give at least one value."
            return
        }
        // The message for the first value that fails is shown; null from checkValue means that
        // value is fine.
        values.firstNotNullOfOrNull { Zone.checkValue(type, it) }?.let {
            formError = it; return
        }
        formError = ""

        val domain = current ?: return
        val edits = buildList {
            val old = f.original
            // The old record is deleted only when the name or type changed; with both the same,
            // the SET alone replaces it.
            if (old != null && (old.name != name || old.type != type)) {
                // Renaming or retyping: the old one has to go as well.
                add(Edit(old.name, old.type, EditMode.DELETE, explicit = true))
            }
            // The SET always comes last, so on a rename the DELETE is listed first.
            add(Edit(name, type, EditMode.SET, ttl, values, true))
        }
        val message = if (isNew) {
            "Add a ${Zone.typeWords(type).lowercase()} record"
        } else {
            val old = f.original!!
            "Change the ${Zone.typeWords(old.type).lowercase()} record for ${Zone.fqdn(old.name, domain)}"
        }
        preview(message, edits)
        // The form is closed only here; every error above returns with it still open.
        form = null
    }

    fun previewDelete(s: RRset) {
        val domain = current ?: return
        preview(
            "Remove the ${Zone.typeWords(s.type).lowercase()} record for ${Zone.fqdn(s.name, domain)}",
            listOf(Edit(s.name, s.type, EditMode.DELETE, explicit = true)),
        )
    }

    // Mail keys
    // ---------

    var mailServerId by mutableStateOf<String?>(null)

    var mailHost by mutableStateOf("")

    var mailIp by mutableStateOf("")

    var dkimBusy by mutableStateOf(false)

    var dkimMessage by mutableStateOf("")

    var dkimPaste by mutableStateOf("")

    var mailMessage by mutableStateOf("")

    var checkRows by mutableStateOf<List<CheckRow>>(emptyList())

    var checkBusy by mutableStateOf(false)

    var checkMessage by mutableStateOf("")

    fun mailServer(): Server? = c.servers.firstOrNull { it.id == mailServerId }

    fun guessIp() {
        val server = mailServer() ?: return
        // The provider's record of the server's address comes first; failing
        // that, the SSH host is used when it is a public IPv4 address.
        val fromOvh = server.provider.serviceName?.let { c.ovh.remote[it]?.ip }
        val host = Commands.sshTarget(server, c.hosts)?.first
        val ip = fromOvh
            ?: host?.takeIf { it.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) && !Commands.isPrivateAddress(it) }
            ?: ""
        // This overwrites mailIp, and it becomes "" when neither source gives an address.
        mailIp = ip
    }

    fun pickMailServer(id: String) {
        mailServerId = id
        // Keys from the previous server are dropped so they are not used for the new one.
        mailDkim.clear()
        dkimMessage = ""
        guessIp()
    }

    /**
     * Ask the mail server which DKIM keys it has for this domain and report
     * the outcome in the DKIM message.
     */
    fun fetchDkim() {
        val domain = current ?: return
        val server = mailServer()
        if (server == null) {
            dkimMessage = "Pick the server that runs the mail server first."
            return
        }
        // Only one request runs at a time; the finally block clears the flag even on the early
        // return or an exception.
        if (dkimBusy) return
        dkimBusy = true
        dkimMessage = "Asking ${server.name}"
        c.scope.launch {
            try {
                val (result, failure) = withContext(c.p.io) { fetchDkimRecord(server) }
                if (result == null) {
                    dkimMessage = failure ?: "Couldn't ask the server."
                    return@launch
                }
                val keys = Templates.dkimFrom(result.out, domain)
                // The order matters: keys found win even if the output also mentions "not
                // installed", and a non-zero exit is only looked at after the "not installed"
                // check.
                when {
                    keys.isNotEmpty() -> {
                        // Found keys replace the list rather than adding to it.
                        mailDkim.clear(); mailDkim.addAll(keys)
                        dkimMessage = "Found ${if (keys.size == 1) "the DKIM key" else "${keys.size} DKIM keys"} on ${server.name}."
                    }
                    result.out.contains("not installed", ignoreCase = true) ->
                        dkimMessage = "ZalvoTix is not installed on ${server.name}."
                    result.out.contains("Could not read", ignoreCase = true) || result.exit != 0 ->
                        dkimMessage = "The mail server on ${server.name} didn't give its records. Is Stalwart installed and running? You can paste the DKIM record below instead."
                    else ->
                        dkimMessage = "No DKIM key for $domain was found. Is $domain one of the mail domains on ${server.name}? You can paste the record below instead."
                }
            } catch (e: Exception) {
                dkimMessage = "Couldn't ask the server."
            } finally {
                dkimBusy = false
            }
        }
    }

    fun useDkimPaste() {
        val domain = current ?: return
        val key = Templates.dkimFromPaste(dkimPaste, domain)
        if (key == null) {
            dkimMessage = "That doesn't look like a DKIM record. It starts with v=DKIM1 and has a p= key."
            return
        }
        // A pasted key replaces any key with the same selector, so each selector appears once.
        mailDkim.removeAll { it.selector == key.selector }
        mailDkim.add(key)
        dkimPaste = ""
        dkimMessage = "Using the pasted key (selector \"${key.selector}\")."
    }

    // Check rows per domain, with the time they were taken.
    val mailChecks: SnapshotStateMap<String, Pair<List<CheckRow>, Long>> = mutableStateMapOf()

    fun mailSpec(): MailSpec? {
        val d = current ?: return null
        // Normalises the host, so "Mail.Example.com." becomes "mail.example.com" before
        // validation.
        val host = mailHost.trim().trimEnd('.').lowercase()
        if (!Zone.validDomain(host)) {
            mailMessage = "The mail server's name is not valid. It looks like mail.$d."
            return null
        }
        val ip = mailIp.trim()
        // An empty address is allowed and goes into the spec as null. Otherwise only the
        // four-group dotted shape is checked.
        if (ip.isNotEmpty() && !Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(ip)) {
            mailMessage = "The address looks like 203.0.113.9."
            return null
        }
        // Clears any earlier error once both fields pass.
        mailMessage = ""
        return MailSpec(d, host, ip.ifEmpty { null }, null, mailDkim.toList(), UtcStamp.stsId(c.p.now()))
    }

    fun previewMail() {
        val spec = mailSpec() ?: return
        val t = Templates.mail(spec)
        // Missing items are reported, but the preview is still shown.
        if (t.missing.isNotEmpty()) {
            mailMessage = "Still needed: " + t.missing.joinToString(" ")
        }
        preview(
            "Set up mail for ${spec.domain}",
            t.edits,
            t.notes,
            "Set up mail for ${spec.domain}"
        )
        pendingMail = Triple(spec.domain, true, mailServerId)
    }

    // Checks the domain's mail records in DNS off the main thread and sums up the result.
    fun runCheck() {
        val d = current ?: return
        val spec = mailSpec() ?: return
        // Validation runs first, so an invalid spec never leaves the check marked busy. A second
        // tap while a query runs is ignored.
        if (checkBusy) return
        checkBusy = true
        checkMessage = ""
        val t = Templates.mail(spec)
        c.scope.launch {
            try {
                checkRows = withContext(c.p.io) { MailCheck.run(t.edits, d, spec.mailHost, spec.ipv4, lookup) }
                // Filed under the domain captured before launch, even if the current domain
                // changes mid-query.
                mailChecks[d] = checkRows to c.p.now()
                val allOk = checkRows.all { it.state == CheckState.OK }
                // With 5 rows and 2 not OK, this reads "2 of 5 need a look." An empty row list
                // counts as all OK.
                checkMessage =
                    if (allOk) "Everything checks out."
                    else "${checkRows.count { it.state != CheckState.OK }} of ${checkRows.size} need a look."
            } catch (e: Exception) {
                checkMessage = "Couldn't ask DNS."
            } finally {
                // Reset on failure too, so a check can run again.
                checkBusy = false
            }
        }
    }

    // ----------------------------------------------------------- point an app

    var appLabel by mutableStateOf("")

    var appTarget by mutableStateOf("")

    fun previewApp() {
        val d = current ?: return
        // A blank name means the zone apex, "@".
        val label = appLabel.trim().lowercase().ifEmpty { "@" }
        if (!Zone.validName(label)) { formError = "That name is not valid."; return }
        if (appTarget.isBlank()) { formError = "Say where it should point: an address like 203.0.113.9, or a host name."; return }
        formError = ""
        val t = Templates.app(d, label, appTarget)
        preview("Point ${Zone.fqdn(label, d)} at ${appTarget.trim()}", t.edits)
    }

    // Prefers the address OVH reports for the server, then its public SSH host,
    // and otherwise keeps the current target.
    fun pickAppServer(s: Server) {
        val fromOvh = s.provider.serviceName?.let { c.ovh.remote[it]?.ip }
        val host = Commands.sshTarget(s, c.hosts)?.first
        // A private SSH host is never used. With neither source, the typed target stays.
        appTarget = fromOvh ?: host?.takeIf { !Commands.isPrivateAddress(it) } ?: appTarget
    }

    // ----------------------------------------------------------- reverse name

    var ptrMessage by mutableStateOf("")

    // Reverse name OVH last reported for the mail address; null when none is set.
    var ptrCurrent: String? by mutableStateOf(null)

    var ptrBusy by mutableStateOf(false)

    /**
     * The reverse-name lookup is offered only for an OVH mail server with OVH connected and an
     * address entered.
     */
    fun ptrPossible(): Boolean =
        mailServer()?.provider?.type == ProviderType.OVH && c.ovh.connected && mailIp.isNotBlank()

    // Asks OVH which reverse name (PTR) is set for the mail server's address.
    fun ptrLookup() {
        val ip = mailIp.trim()
        // If no OVH host is configured, nothing runs and ptrBusy stays unchanged.
        fun ask(h: OvhDnsHost) { ptrBusy = true; c.scope.launch {
            try {
                val name: String? = withContext(c.p.io) { h.reverseOf(ip) }
                ptrCurrent = name
                ptrMessage = if (name != null) "OVH has $name for $ip." else "No reverse name is set for $ip."
            } catch (x: DnsException) { ptrMessage = x.message ?: "Couldn't ask OVH." }
            finally { ptrBusy = false }
        } }
        (host("ovh") as? OvhDnsHost)?.let { ask(it) }
    }

    // The step list shown for each domain. Tick states: 0 waiting, 1 running, 2 done, 3 failed.
    val ticks: SnapshotStateMap<String, List<Tick>> = mutableStateMapOf()

    private val tickLines = listOf(
        "Opening a connection to OVH's API",
        "The identity behind the key answered"
    )

    // RDAP redirector; the domain name is appended to it.
    var rdapBase = "https://rdap.org/domain/"

    // The IANA bootstrap registry, which maps a TLD to the RDAP base URL of its registry.
    var rdapBootstrap = "https://data.iana.org/rdap/dns.json"

    // The bootstrap document, fetched once and then reused.
    private var bootstrapDoc: String? = null

    var rdapTimeoutMs = 30_000

    // Sets reverse DNS for the mail server's address at OVH, then reads it back from OVH rather
    // than trusting the acceptance of the call.
    fun ptrSet() {
        val ip = mailIp.trim()
        // The trailing dot is stripped so that "mail.example.org." passes the check below.
        val name = mailHost.trim().trimEnd('.')
        val h = host("ovh") as? OvhDnsHost ?: return
        if (ptrBusy) return
        if (!ptrPossible()) {
            ptrMessage = "Reverse DNS can only be set here for a mail server at OVH, with OVH connected."
            return
        }
        // A value containing '/' is refused as well, so only a single address reaches OVH.
        if (!IpAddr.valid(ip) || ip.contains('/')) {
            ptrMessage = "That isn't a single address. Nothing was changed."
            return
        }
        // Each label is 1 to 63 characters and starts and ends with a letter or digit. At least
        // two labels are needed.
        if (!Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+").matches(name)) {
            ptrMessage = "That isn't a host name. Use something like mail.example.org. Nothing was changed."
            return
        }
        val server = mailServer()
        // Only the address OVH itself reports for the mail server may be changed.
        val own = server?.provider?.serviceName?.let { c.ovh.remote[it]?.ip }
        // The addresses are compared as plain strings, so the same address written another way is
        // refused.
        if (own == null || own != ip) {
            val shown = if (own != null) " ($own)" else ""
            ptrMessage = "$ip isn't the address OVH shows for the mail server$shown, so nothing was changed."
            return
        }
        ptrBusy = true
        c.scope.launch {
            try {
                withContext(c.p.io) { h.setReverse(ip, name) }
                // A failed read-back counts as no reverse name rather than as an error.
                val seen = runCatching { withContext(c.p.io) { h.reverseOf(ip) } }.getOrNull()
                // A null read-back never matches, so it is reported as no reverse name. The
                // comparison ignores case.
                if (seen.equals(name, ignoreCase = true)) {
                    ptrCurrent = seen
                    ptrMessage = "Reverse DNS for $ip is now $name (checked at OVH)."
                } else {
                    ptrCurrent = seen
                    ptrMessage = "OVH accepted it, but now shows ${seen ?: "no reverse name"} for $ip. Look again in a minute, or in OVH's panel."
                }
            } catch (x: DnsException) {
                ptrMessage = x.message ?: "OVH would not set it."
            } finally {
                // The busy flag is cleared even when the call fails with something other than
                // DnsException.
                ptrBusy = false
            }
        }
    }

    fun startTicks(d: String) {
        // With two lines the states start as [1, 0].
        ticks[d] = tickLines.mapIndexed { i, t -> Tick(t, if (i == 0) 1 else 0) }
    }

    // Steps before upTo are done, those in working are running, the rest are waiting.
    private fun setTicks(d: String, upTo: Int, working: IntRange) {
        // For example, setTicks(d, 1, 1..1) gives [2, 1].
        ticks[d] = tickLines.mapIndexed { i, t ->
            Tick(t, when { i < upTo -> 2; i in working -> 1; else -> 0 })
        }
    }

    /** Maps a copy step to the progress ticks shown for a domain. */
    fun tickHandler(d: String): (String) -> Unit = { step ->
        when (step) {
            "write" -> setTicks(d, 1, 1..1)
            "verify" -> setTicks(d, 1, 1..1)
            "read" -> setTicks(d, 0, 0..0)
            else -> {}
        }
    }

    // On success every step is done; on failure the running steps are marked failed.
    fun endTicks(d: String, ok: Boolean) {
        // Does nothing when startTicks was never called for this domain.
        val cur = ticks[d] ?: return
        // On failure, steps already done stay done.
        ticks[d] = if (ok) tickLines.map { Tick(it, 2) }
        else cur.map { if (it.state == 1) Tick(it.text, 3) else it }
    }

    // The body of a successful RDAP read, or the empty string for an error status or a failure.
    private fun rdapGet(url: String): String =
        try {
            c.p.http.request(
                "GET", url, mapOf("Accept" to "application/rdap+json"), "", rdapTimeoutMs
            ).let { if (it.code in 200..299) it.body else "" }
        } catch (e: Exception) { "" }

    // Asks the redirector first; failing that, looks up the TLD's registry in the IANA bootstrap
    // and asks it directly. Empty when neither answers.
    internal fun rdapBody(d: String): String {
        // A blank body, whether from an error status or a failure, falls through to the bootstrap
        // lookup.
        rdapGet(rdapBase + d)
            .ifBlank { null }
            ?.let { return it }
        val base = try {
            if (bootstrapDoc == null) {
                val boot = c.p.http.request(
                    "GET", rdapBootstrap, mapOf("Accept" to "application/json"), "", rdapTimeoutMs
                )
                // Only a successful body is cached, so a failed bootstrap fetch leaves it null and
                // the next lookup tries again.
                bootstrapDoc = if (boot.code in 200..299) boot.body else null
            }
            bootstrapDoc?.let { Rdap.registryFor(it, d) }
        } catch (e: Exception) {
            null
        } ?: return ""
        // The trailing '/' is trimmed so the path never has a double slash.
        return rdapGet("${base.trimEnd('/')}/domain/$d")
    }

    private val rdapBusy = HashSet<String>()

    // Read the registration facts for a domain off its RDAP record in the background. A
    // no-op when already looked up, or when a lookup is running.
    private fun lookRdap(d: String) {
        // add() both tests and marks the domain busy, so a second call while a lookup runs returns
        // here and does not start another.
        if (rdap.containsKey(d) || !rdapBusy.add(d)) return
        c.scope.launch {
            try {
                val body = withContext(c.p.io) { rdapBody(d) }
                // If reading or parsing throws, no entry is written and the finally still clears
                // the busy mark, so a later call can try again.
                rdap[d] = RdapFacts(Rdap.registrar(body), Rdap.expiry(body))
            } finally { rdapBusy.remove(d) }
        }
    }

    // Gather what we know about a domain: its registrar (from RDAP) and the DNS
    // company serving it (from its nameservers).
    suspend fun detect(d: String): DomainFacts =
        withContext(c.p.io) {
            val registrar = Rdap.registrar(rdapBody(d))
            // A failed nameserver query counts as no nameservers, so the company comes out null
            // instead of detect failing.
            val ns = try {
                lookup.nameservers(d)
            } catch (e: Exception) {
                emptyList()
            }
            val company = DnsCompany.of(ns)
            // The last flag is true only when RDAP gave no registrar and no nameservers were
            // found.
            DomainFacts(
                d,
                registrar,
                company,
                company?.let { DnsCompany.providerId(it) },
                registrar == null && ns.isEmpty(),
            )
        }

    // --- Moving DNS between hosts --------------------------------
    // Where the move of each domain stands.
    val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()

    /**
     * This is 300000 ms, or 5 minutes, between checks.
     */
    var moveEveryMs: Long = 5 * 60 * 1000L

    // How long a move may go before it gives up.
    var moveGiveUpMs = 300_000L

    // Wait between checks for a zone, and how many checks are made.
    var zoneWaitMs = (20 * 1000).toLong()

    /**
     * 40 checks 20 s apart give about 800 s of waiting for a zone in all.
     */
    var zoneWaitTries = 40

    // Work to run once a domain's zone is in place, per domain.
    private val afterZones = HashMap<String, suspend () -> Unit>()

    val moveConfirmed = mutableStateMapOf<String, Boolean>()

    /** Domains whose move goes on as soon as their records are copied. */
    private val switchWhenCopied = HashSet<String>()

    // True while the move of the domain is working or busy.
    fun moveBusy(d: String): Boolean = moves[d]?.let { it.phase == MovePhase.WORKING || it.busy.isNotEmpty() } ?: false

    // The domain whose move is under way, or null.
    fun runningMove(): String? = moves.entries.firstOrNull { it.value.phase == MovePhase.WORKING || it.value.busy.isNotEmpty() }?.key

    fun startMove(
        d: String,
        hostId: String,
        afterZone: (suspend () -> Unit)? = null,
    ) {
        // One move at a time.
        val active = runningMove()
        // runningMove looks across every domain, so a move of any other domain blocks this one
        // too.
        if (active != null) {
            c.say(
                if (active == d) {
                    "The move of $d is already under way."
                } else {
                    "Wait for the move of $active to finish first."
                },
                true,
            )
            return
        }
        val existing = moves[d]
        // A repeat start for the same host is refused only while the move is still in progress. A
        // move that is done, failed or waiting on the operator may start again.
        if (existing != null &&
            existing.hostId == hostId &&
            existing.phase !in setOf(MovePhase.DONE, MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK)
        ) {
            c.say("$d is already being moved to ${nameOf(hostId)}.")
            return
        }
        // Replacing or clearing the hook keeps one from an earlier start from running after this
        // move.
        if (afterZone != null) {
            afterZones[d] = afterZone
        } else {
            afterZones.remove(d)
        }
        // Clear state left by an earlier attempt, so this move starts unconfirmed.
        moveConfirmed.remove(d)
        switchWhenCopied.remove(d)

        // Records already done and the target host already lists the domain: move straight away.
        if (plans.recordsDone(d) &&
            inventory[hostId].orEmpty().any { it.name == d }
        ) {
            moveDns(d, hostId, null)
            return
        }
        // The first other host, in hostIds order, that lists the domain as serving its DNS.
        val carrier =
            hostIds().firstOrNull { id ->
                id != hostId && inventory[id].orEmpty().any { it.name == d && it.hostsDns }
            }
        // A carrier with no host object falls through to the public lookup below.
        if (carrier != null && host(carrier) != null) {
            // Read the zone off the host that actually answers for it.
            moves[d] =
                DnsMoveState(
                    d, hostId, MovePhase.WORKING,
                    "Reading the records at ${nameOf(carrier)}…",
                )
            c.scope.launch {
                val zone: HostZone? = try {
                    withContext(c.p.io) { startMoveHostZone(carrier, d) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // An unreadable or empty zone leaves nothing to review, so the move goes ahead
                // without copying.
                if (zone != null && zone.rrsets.isNotEmpty()) {
                    moves[d] =
                        DnsMoveState(
                            d, hostId, MovePhase.REVIEW,
                            "These records at ${nameOf(carrier)} can be copied, so mail and " +
                                                                    "everything else keeps working.",
                            records = zone.rrsets, copyFrom = carrier,
                        )
                } else {
                    moveDns(d, hostId, null)
                }
            }
            return
        }
        // No linked host carries the domain: start from what DNS shows publicly.
        moves[d] =
            DnsMoveState(
                d, hostId, MovePhase.WORKING,
                "Looking at who keeps the records of $d…",
            )
        c.scope.launch {
            val seen = try {
                withContext(c.p.io) { startMoveSeenRecords(d) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed lookup leaves the records unknown, not absent: nothing is moved yet.
                moves[d] = DnsMoveState(
                    d, hostId, MovePhase.REVIEW,
                    "Public DNS could not be read for $d, so its records are unknown. Do not continue until they can be checked.",
                    copyFrom = "public",
                )
                return@launch
            }
            // unlinkedDnsCompanyOf is asked only when public records exist. A non-null answer means those
            // records should be read from that provider once it is linked.
            val fromId = if (seen.isEmpty()) null else withContext(c.p.io) { unlinkedDnsCompanyOf(d, hostId) }
            if (fromId != null) {
                moves[d] =
                    DnsMoveState(
                        d, hostId, MovePhase.NEEDS_LINK,
                        "Link ${nameOf(fromId)} first. It keeps the records of $d today, and they are " +
                                            "read from there in full, so nothing in use is left behind.",
                        copyFrom = fromId,
                    )
                return@launch
            }
            if (seen.isEmpty()) {
                // Nothing to carry across.
                moveDns(d, hostId, null)
                return@launch
            }
            // "public" marks records taken from public DNS, not from a host.
            moves[d] =
                DnsMoveState(
                    d, hostId, MovePhase.REVIEW,
                    "These records are what DNS shows publicly for $d" +
                        ". Records it cannot show are not included, so check that nothing you use is missing" +
                        "; you can add more at ${nameOf(hostId)} afterwards.",
                    records = seen, copyFrom = "public",
                )
        }
    }

    // Display name of a provider, for the operator.
    fun nameOf(id: String): String = c.providers.displayName(id)

    /** The registrar that serves the domain's DNS and can hand it to [toId], or null. */
    fun switchableRegistrar(d: String, toId: String): String? {
        val from = "namecheap"
        val ok = host(from) is NamecheapHost &&
                (inventory[from] ?: emptyList()).any { it.name == d && it.registered } &&
                ProviderCatalogue.baseId(toId) != from
        return if (ok) from else null
    }

    /** A seller that already holds this domain's records, worth reading. */
    fun recordsSourceLinked(d: String, toId: String): Boolean =
        hostIds().any { id ->
            id != toId &&
                    (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns } &&
                    host(id) != null
        }

    /** "Copy my existing records", on the review card. */
    fun moveNow(d: String) {
        val m = moves[d] ?: return
        // These are the same checks confirmCopy makes, tested first so that switchWhenCopied and
        // moveConfirmed are only set when the copy will actually start.
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        switchWhenCopied += d
        moveConfirmed[d] = true
        confirmCopy(d, true)
    }

    /** Copy from where the records are read, or hand the domain over bare. */
    fun confirmCopy(d: String, copy: Boolean) {
        val m = moves[d] ?: return
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        // The phase leaves REVIEW before any work is dispatched, so a second tap fails the guard
        // above instead of starting a second copy.
        moves[d] = m.copy(phase = MovePhase.WORKING, message = "Copying the records\u2026")
        when {
            // Order matters: a ready zone wins over toDefault. Declining the copy passes a null
            // source, which hands the domain over bare.
            m.zoneReady -> writeChecklistRecords(d, m, if (copy) m.copyFrom else null)
            m.toDefault -> useNamecheapNow(d, if (copy) m.copyFrom else null)
            else -> moveDns(d, m.hostId, if (copy) m.copyFrom else null)
        }
    }

    /** Registered at Namecheap, reachable, and answering from another company. */
    fun canUseNamecheapDns(d: String): Boolean {
        if (host("namecheap") !is NamecheapHost) return false
        val own = (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered }
        val facts = live[d]
        // With no live facts yet recorded, the answer is false. The company must differ from the
        // exact string "Namecheap".
        return own && facts != null && facts.reached && facts.company != "Namecheap"
    }

    /** Move the domain to Namecheap DNS, offering first to copy the records from the host that serves them. */
    fun useNamecheapDns(d: String) {
        // Drops steps queued by an earlier move of this domain so they cannot run after this one.
        afterZones.remove(d)
        val src =
            hostIds().firstOrNull { id ->
                id != "namecheap" &&
                        (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }
            }
        if (src != null && host(src) != null) {
            moves[d] = DnsMoveState(
                d,
                "namecheap",
                MovePhase.WORKING,
                "Reading the records at ${nameOf(src)}\u2026",
                toDefault = true
            )
            c.scope.launch {
                val zone = try {
                    withContext(c.p.io) { reviewHostZone(src, d) }
                } catch (_: Exception) {
                    null
                }
                // A failed read, an exception, or a zone with no records all skip the review card
                // and move the domain bare.
                if (zone == null || zone.rrsets.isEmpty())
                    useNamecheapNow(d, null)
                else
                    moves[d] = DnsMoveState(
                        d,
                        "namecheap",
                        MovePhase.REVIEW,
                        "These records at ${nameOf(src)} will be copied to " +
                                "Namecheap, so mail and everything else keeps working.",
                        records = zone.rrsets,
                        copyFrom = src,
                        toDefault = true
                    )
            }
            return
        }
        useNamecheapNow(d, null)
    }

    private fun useNamecheapNow(d: String, copyFrom: String?) {
        val nc = host("namecheap") as? NamecheapHost ?: run {
            moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED,
                "Namecheap isn't connected here. Connect it first.",
                toDefault = true)
            return
        }
        // Visible before the slow call, because it goes through the network.
        moves[d] = DnsMoveState(d, "namecheap", MovePhase.WORKING, "Switching $d to Namecheap's DNS…",
            toDefault = true)
        c.scope.launch {
            var written = false
            var before: NamecheapHost.NsState? = null
            val topic = managed(d)
            // Read before the move starts, so a failed move can restore this exact target,
            // including having none.
            val where = moveTarget[d]
            try {
                val message = withContext(c.p.io) {
                    before = nc.nameserverState(d)
                    val copied = copyRecords(copyFrom, d)
                    // A failed copy throws before the switch, so the domain never points at
                    // Namecheap without its records.
                    if (!copied.verified) throw CopyFailed(copied)
                    nc.setDefaultNameservers(d)
                    // Set only after the name servers switched, so the catch knows whether there
                    // is anything to roll back.
                    written = true
                    " " + copied.sentence(true)
                }
                // List the domain under Namecheap if it isn't there yet.
                if (inventory["namecheap"].orEmpty().none { it.name == d }) {
                    inventory["namecheap"] =
                        inventory["namecheap"].orEmpty() +
                            HostDomain(d, true, true)
                }
                moves[d] = DnsMoveState(
                    d, "namecheap", MovePhase.SET_NAMESERVERS,
                    "Waiting for the change to reach everyone. This can take a few hours." + message,
                    nc.nameservers(d),
                    registrarCan = true,
                    registrarDone = true,
                    registrarMessage = "Switched at Namecheap." + message.ifBlank { "" } +
                        " Undo puts the old name servers back.",
                    toDefault = true,
                )
                watchMove(d)
            } catch (e: Exception) {
                var failure = when (e) {
                    is CopyFailed -> e.result.sentence(false)
                    is DnsException -> e.message ?: "Namecheap would not do that."
                    else -> "Couldn't reach Namecheap."
                }
                // Nothing was written at Namecheap, so there is nothing to undo.
                if (!written) {
                    moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED,
                        failure + " The name servers were not changed.",
                        toDefault = true)
                    return@launch
                }
                val restored = putNameServersBack(before, nc, d)
                // Put the recorded target and the domain list back as they were before the move.
                restoreMoveTarget(where, d, topic)
                failure += if (restored)
                    " The old name servers were put back (checked), so $d answers as it did before."
                else {
                    // An empty earlier list is shown as "Namecheap's own" rather than as nothing.
                    val ns = before?.servers?.joinToString(", ")
                        ?.ifBlank { null } ?: "Namecheap's own"
                    " The old name servers could NOT be put back from here: $d is now on " +
                        "Namecheap's name servers. Use Undo, or set the old ones by hand: $ns. " +
                        "The records at the old company were saved in a backup."
                }
                moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED, failure,
                    toDefault = true)
            }
        }
    }

    /** Copies the records held at [fromId] into Namecheap's list for [d]. With no source there is
     *  nothing to copy. */
    private fun copyRecords(fromId: String?, d: String): CopyResult {
        val old = fromId?.let { id ->
            host(id)?.read(d) ?: throw DnsException("The records at ${nameOf(id)} could not be read, so the name servers were not changed.")
        }
        val nc = host("namecheap") ?: throw DnsException("The records could not be copied (no connection to Namecheap's list).")
        val to = DnsEngine(nc, store, lookup, controller.p.now)
        return copyRecords(d, to, old?.rrsets ?: emptyList(), "Copied from " + (fromId?.let { nameOf(it) } ?: "your list"))
    }

    /** Returns whether the old name servers were actually set and checked. */
    private suspend fun putNameServersBack(
        before: NamecheapHost.NsState?, nc: NamecheapHost, d: String,
    ): Boolean = withContext(c.p.io) {
        // Without the earlier state there is nothing to restore, which counts as not restored.
        val prior = before ?: return@withContext false
        try {
            // An empty server list can't be set as custom servers, so it falls back to Namecheap's
            // defaults, as does a domain that was already on them.
            if (prior.usingOurDns || prior.servers.isEmpty()) nc.setDefaultNameservers(d)
            else nc.setNameservers(d, prior.servers)
        } catch (_: Throwable) {
            return@withContext false
        }
        // Success means the state read back matches the earlier one. Server names are compared
        // ignoring case but keeping their order.
        try {
            val now = nc.nameserverState(d)
            if (prior.usingOurDns) now.usingOurDns
            else !now.usingOurDns &&
                now.servers.map { it.lowercase() } == prior.servers.map { it.lowercase() }
        } catch (_: Throwable) {
            false
        }
    }

    private fun restoreMoveTarget(where: String?, d: String, before: ManagedDomain?) {
        // A null target means none was recorded before, so the entry is removed rather than kept.
        if (where == null) moveTarget.remove(d)
        else moveTarget[d] = where
        // Drops every entry for d, then adds back the earlier one. If there was none, d stays out
        // of the list.
        c.updateSettings(c.settings.copy(
            domains = c.settings.domains.filterNot { it.name == d } +
                listOfNotNull(before),
        ))
    }

    /** Carries the result of a record copy that did not go through. */
    internal class CopyFailed(val result: CopyResult) : Exception()

    /*
     * The administrator's hand on a domain's DNS: moves a domain to another host and keeps track of
     * where each move stands.
     */

    /** The continuations for confirmations the administrator has not yet given. */
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String?>>()

    /**
     * Move a domain's DNS to the host the administrator chose. copyFrom is carried through to
     * [continueMove] once the zone exists.
     */
    fun moveDns(d: String, hostId: String, copyFrom: String?) {
        val toName = nameOf(hostId)
        // Set before launching so the move shows as WORKING at once. Each later result for d
        // replaces this entry.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking $toName to take $d…")
        controller.scope.launch {
            // The key is read off the UI thread: there LibreVault answers only from memory.
            val to = withContext(controller.p.io) { host(hostId) }
            if (to == null) {
                moves[d] = DnsMoveState(
                    domain = d, hostId = hostId, phase = MovePhase.FAILED,
                    message = "$toName isn't connected here. Connect it first.",
                )
                return@launch
            }
            // DnsException is caught first so the host's own message and needsDomain reach the
            // administrator. Any other error reads as the host being unreachable.
            val made = try {
                withContext(controller.p.io) { createZoneOn(to, d) }
            } catch (e: DnsException) {
                moves[d] = DnsMoveState(
                    d, hostId, MovePhase.FAILED,
                    e.message ?: "$toName would not do that.",
                    needsDomain = e.needsDomain, said = e.said.orEmpty(),
                )
                return@launch
            } catch (e: Exception) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach $toName.")
                return@launch
            }
            when (made) {
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, link = made.url,
                )
                is ZoneMake.NeedsConfirm -> {
                    // The confirm step and copyFrom are kept together so that confirmOrder resumes
                    // with the same copyFrom.
                    pendingOrders[d] = made.confirm to copyFrom
                    moves[d] = DnsMoveState(d, hostId, MovePhase.CONFIRM_ORDER, made.summary)
                }
                is ZoneMake.Made -> continueMove(d, hostId, made, copyFrom)
            }
        }
    }

    /** Place the order the administrator has just read, then carry on as a move normally does. */
    fun confirmOrder(d: String) {
        // Taking the pending order out before placing it means a repeated confirm does nothing, so
        // each confirmation places at most one order. With no pending order, the state is left as
        // it is.
        val (go, copyFrom) = pendingOrders.remove(d) ?: return
        val m = moves[d] ?: return
        moves[d] = m.copy(phase = MovePhase.WORKING, message = "Ordering the zone at ${nameOf(m.hostId)}…")
        controller.scope.launch {
            // A second confirmation request is not chained: it ends as FAILED, so one confirm
            // never places two orders.
            val r = try {
                withContext(controller.p.io) { go() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                moves[d] = DnsMoveState(
                    d, m.hostId, MovePhase.FAILED,
                    (e as? DnsException)?.message ?: "Couldn't reach ${nameOf(m.hostId)}.",
                )
                return@launch
            }
            when (r) {
                is ZoneMake.Made -> continueMove(d, m.hostId, r, copyFrom)
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, m.hostId, MovePhase.NEEDS_COMPANY_PAGE, r.reason, link = r.url,
                )
                is ZoneMake.NeedsConfirm -> moves[d] = DnsMoveState(
                    d, m.hostId, MovePhase.FAILED,
                    "${nameOf(m.hostId)} asked for another order. Nothing more was ordered.",
                )
            }
        }
    }

    /**
     * Drops both the pending confirmation and the move entry. For a domain with neither, nothing
     * changes.
     */
    fun cancelOrder(d: String) {
        pendingOrders.remove(d)
        moves.remove(d)
    }

    /**
     * Records to carry along with a domain's old records when its DNS is moved,
     * added only where the old list has nothing under the same key.
     */
    private val extras = HashMap<String, List<RRset>>()

    /**
     * Domains whose records could not be verified as copied to the new company.
     * Their name servers must not be switched to it.
     */
    private val copyUnverified = HashSet<String>()

    /**
     * Carries the move of [d] on once its zone [made] exists at [hostId]: points the domain at the new
     * host, waits for the zone's nameservers, copies the records and leaves the move at the registrar step.
     */
    private suspend fun continueMove(
        d: String,
        hostId: String,
        made: ZoneMake.Made,
        copyFrom: String?,
    ) {
        val h = host(hostId) ?: return
        val m = managed(d) ?: ManagedDomain(d)
        // The zone exists now, so point the domain at its new host.
        val settings = c.settings
        // Drops any existing entry for d, so settings keep one entry per domain.
        val kept = c.settings.domains.filterNot { it.name == d }
        c.updateSettings(settings.copy(domains = kept + m.copy(dnsProvider = hostId)))
        moveTarget[d] = hostId
        // The zone's nameservers may take a moment to show. Poll for them, waiting between tries,
        // until they show or the tries run out.
        var ns = made.nameservers
        var polls = 0
        // At most zoneWaitTries lookups, each empty result followed by a delay; with zoneWaitTries
        // 0, no lookup runs and ns may stay empty. With 3 tries, up to 3 lookups and 3 delays.
        while (ns.isEmpty() && polls++ < zoneWaitTries) {
            ns = try {
                withContext(c.p.io) { h.nameservers(d) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            if (ns.isEmpty()) delay(zoneWaitMs)
        }
        // List the domain on its new host if it is not there yet.
        if (inventory[hostId].orEmpty().none { it.name == d }) {
            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, false, true)
        }
        // Copy the records into the new zone when they come from another host or extra records wait for it.
        val records0 = copyFrom == null || copyFrom == hostId
        // copy stays "" when the records already sit on hostId and no extras wait; it is appended
        // to the move message.
        val copy = if (!records0 || extras[d].orEmpty().isNotEmpty()) withContext(c.p.io) { copyZoneFrom(d, copyFrom, hostId) } else ""
        // Extra records are dropped after one use, whether or not a copy ran.
        extras.remove(d)
        plans.mark(d, "records")
        // Run the step waiting for the zone, or else the plan's step after records; a failure there
        // does not stop the move.
        (afterZones[d] ?: plans.afterRecords(d))?.let { runCatching { it() } }
        // Only a domain registered at a Namecheap host and moving off it needs the registrar step
        // watched.
        val reg = host("namecheap") is NamecheapHost && inventory["namecheap"].orEmpty().any { it.name == d && it.registered } && hostId != "namecheap"
        // The move now waits for the nameservers to be set at the registrar.
        moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS, "Waiting for your registrar. This can take a few hours.$copy", ns, registrarCan = reg && d !in copyUnverified)
        // Set the nameservers at Namecheap for a domain registered there that asked to switch once copied,
        // when its copy is verified and the zone published nameservers.
        if (switchWhenCopied.remove(d) && reg && d !in copyUnverified && ns.isNotEmpty()) setAtNamecheap(d)
        watchMove(d)
    }

    /**
     * The provider id of the DNS company now serving [d], when it differs from [toId], is supported,
     * and no host is linked for it yet; otherwise null.
     */
    fun unlinkedDnsCompany(d: String, toId: String): String? {
        // A failed lookup or an unknown company yields null.
        val expected = (try { DnsCompany.of(lookup.nameservers(d)) } catch (e: Exception) { null })
            ?.let { DnsCompany.providerId(it) } ?: return null
        // Host ids may carry a ':' suffix; only the part before it is compared.
        val base = { x: String -> x.substringBefore(':') }
        if (expected == base(toId)) return null  // already on the company we are moving to
        if (expected !in setOf("ovh", "desec", "namecheap")) {
            val info = c.providers.info(expected)
            if (info?.built != true) return null  // unknown or unbuilt provider
        }
        return expected.takeIf { e -> hostIds().none { base(it) == e && host(it) != null } }
    }

    /** What the public can see of the domain: look it up, nothing more. */
    fun publicRecords(d: String): List<RRset> {
        val l = lookup
        val out = mutableListOf<RRset>()
        listOf(
            "@", "www", "mail", "autodiscover", "autoconfig", "_dmarc"
        ).forEach { n ->
            val fq = if (n == "@") d else "$n.$d"
            listOf("A", "AAAA", "CNAME", "MX", "TXT").forEach { t ->
                if (t == "TXT" && n !in setOf("@", "_dmarc")) return@forEach
                if (t == "MX" && n != "@") return@forEach
                val rs = l.ask(fq, t).of(t)
                if (rs.isNotEmpty()) {
                    out += Zone.rrset(
                        n, t, rs.first().ttl.coerceIn(300, 86_400), rs.map { it.data }
                    )
                }
            }
        }
        // A name with a CNAME cannot also hold A records.
        val cnames = out.filter { it.type == "CNAME" }.map { it.name }.toSet()
        // If a name has a CNAME, its other sets are dropped and only the CNAME is kept.
        return out.filter { it.type == "CNAME" || it.name !in cnames }
    }

    private val moveJobs = HashMap<String, Job>()

    fun watchMove(d: String) {
        // Only one watcher runs per domain. A second call leaves the running one in place.
        if (moveJobs[d]?.isActive == true) return
        moveJobs[d] = c.scope.launch {
            val started = c.p.now()
            do {
                val m = moves[d] ?: return@launch
                // The loop ends once the move is removed or has left SET_NAMESERVERS.
                if (m.phase != MovePhase.SET_NAMESERVERS) return@launch
                val done = checkMove(d)
                if (done) return@launch
                // It gives up after moveGiveUpMs from the start, even if the switch has not been
                // seen.
                if (c.p.now() - started > moveGiveUpMs) return@launch
                delay(moveEveryMs)
            } while (true)
        }
    }

    /** Ask the public DNS whether the registrar has switched yet. */
    suspend fun checkMove(d: String): Boolean {
        val m = moves[d] ?: return false
        val hostId = m.hostId
        val info = c.providers.info(hostId)
        val provider = info?.name ?: hostId
        // The host is asked only when no nameservers are stored. A failure gives an empty list.
        val expected = m.nameservers.ifEmpty {
            withContext(c.p.io) {
                runCatching { host(hostId)?.nameservers(d) }.getOrNull()
            } ?: emptyList()
        }
        val ns = withContext(c.p.io) { nameserversOf(d) }
        val done = DnsMove.switched(ns, expected, provider)
        val now = c.p.now()
        // This reads the latest entry, since it may have changed while this function was
        // suspended.
        moves[d] = (moves[d] ?: m).copy(
            phase = if (done) MovePhase.DONE else MovePhase.SET_NAMESERVERS,
            nameservers = expected,
            checkedAt = now,
            checks = m.checks + 1,
            message = if (done) "$provider now answers for $d." else "Waiting for your registrar. This can take a few hours."
        )
        if (done) refreshLive(force = true)
        return done
    }

    fun stopMove(d: String) {
        moveJobs.remove(d)?.cancel()
        moves.remove(d)
        pendingOrders.remove(d)
        afterZones.remove(d)
        switchWhenCopied.remove(d)
        moveConfirmed.remove(d)
    }

    val manualFor = mutableStateMapOf<String, Boolean>()

    fun addDomain(s: Server, d: String, dns: String, move: Boolean) {
        val manual = dns == "manual"
        val old = managed(d) ?: ManagedDomain(d)
        c.updateSettings(
            c.settings.copy(
                domains = (c.settings.domains.filterNot {
                    it.name == d
                }) + if (manual) old else old.copy(dnsProvider = dns),
                domainServers = c.settings.domainServers + (d to s.id)
            )
        )
        refreshLive(force = true)
        // The add itself: manual DNS is only checked, a move starts the move, and otherwise the
        // wanted records are written and the outcome reported.
        c.scope.launch { addDomainFlow(manual, s, move, d, dns) }
        // The add as it came, garbled: it names lucy, ours_DNS, DomainsTab.DNS_ours, c.setupDomain
        // and ManagedDomain.last_error, none of which exist. Kept here until it can be read:
        // c.scope.launch {
        //     if (manual) {
        //         lucy("Add", d, listOf(if (move) ours_DNS else ours_DNS + " mail"))
        //         runCatching { c.setupDomain(s, d, dns) }
        //             .onSuccess {
        //                 // These are only set when setup succeeds.
        //                 moveConfirmed[d] = true
        //                 manualFor[d] = true
        //             }
        //             .onFailure { c.say("$d is not pointed at us yet: ${it.message}") }
        //         return@launch
        //     }
        //     if (move) {
        //         // A move always sets up with our DNS, whatever dns was passed.
        //         runCatching { c.setupDomain(s, d, DomainsTab.DNS_ours) }
        //             .onSuccess { moveConfirmed[d] = true }
        //             .onFailure {
        //                 c.say("$d is managed, but not moved yet: ${it.message}")
        //                 // On failure, the domain is still stored as on our DNS, with an error
        //                 // telling the user to retry.
        //                 c.updateSettings(
        //                     c.settings.copy(
        //                         domains = c.settings.domains.map { m ->
        //                             if (m.name != d) {
        //                                 m
        //                             } else {
        //                                 m.copy(
        //                                     dnsProvider = DomainsTab.DNS_ours,
        //                                     last_error = "The move got stuck. When it works, use Check it now."
        //                                 )
        //                             }
        //                         }
        //                     )
        //                 )
        //                 refreshLive(force = true)
        //             }
        //     } else {
        //         lucy("Add", d, listOf(ours_DNS + " mail"))
        //     }
        // }
    }

    internal val store: DnsStore = LocalDnsStore(c)

    private val planWork = HashSet<String>()

    /**
     * Switches a domain to the new company's name servers at Namecheap, over its
     * API.
     */
    fun setAtNamecheap(d: String) {
        val m = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // A non-empty busy acts as a lock, so repeated taps start only one request.
        if (m.nameservers.isEmpty() || m.registrarDone || m.busy.isNotEmpty()) return
        // fail clears busy again, so the refusal below does not leave the domain locked.
        moves[d] = m.copy(busy = "Setting the name servers at Namecheap…", message = "")
        // Switching before all records are copied would leave some of them behind.
        if (d in copyUnverified) {
            fail(d, "The records were not all copied to the new company, so " +
                "the name servers were not changed.")
            return
        }
        c.scope.launch {
            try {
                withContext(c.p.io) { saveNamecheapBackup(nc, d, this@DomainsHub, m) }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them.")
                return@launch
            } catch (e: Exception) {
                fail(d, "Couldn't reach Namecheap.")
                return@launch
            }
            // Reads the current state again, so changes made while the call ran are kept.
            moves[d] = (moves[d] ?: m).copy(
                registrarDone = true, busy = "",
                message = "Done at Namecheap. The change reaches everyone within a few hours.")
        }
    }

    internal fun fail(d: String, why: String) {
        // Does nothing once the domain has no move state.
        val m = moves[d] ?: return
        moves[d] = m.copy(message = why +
            " Namecheap's API works only once API access is on in your account and " +
            "this computer's address is on its allowed list. Otherwise, set the name " +
            "servers by hand with the steps below.", busy = "")

    }

    /**
     * Puts back the name servers that were in use before the move by restoring the
     * latest saved Namecheap backup that recorded them.
     */
    fun undoAtNamecheap(d: String) {
        val m = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        if (m.busy.isNotEmpty()) return
        // The most recent Namecheap backup that carries the old name server setting.
        val backup = store.backups(d)
            .filter { it.host == "namecheap" && it.extras.containsKey("nsUsingOurDns") }
            .maxByOrNull { it.at }
        if (backup == null) {
            fail(d, "No saved copy of the old name servers was found.")
            return
        }
        moves[d] = m.copy(busy = "Putting the old name servers back at Namecheap…", message = "")
        c.scope.launch {
            UndoAtNamecheapAction(backup, this@DomainsHub, d, m, nc)()
        }
    }

    /**
     * Copies the records the destination can hold, then reads the destination back
     * to check that each copied record and its values are really there.
     */
    fun copyRecords(d: String, to: DnsEngine, all: List<RRset>, reason: String): CopyResult {
        val sup = all.filter { to.host.supports(it.type) }
        val dropped = all.filter { !to.host.supports(it.type) }.map { it.type }.distinct()
        // An empty list counts as verified, with nothing copied or dropped.
        if (all.isEmpty()) {
            return CopyResult(0, 0, emptyList(), true, null)
        }
        // If every type is unsupported, the result is unverified, so switching stays blocked.
        if (sup.isEmpty()) {
            return CopyResult(all.size, 0, dropped, false, "none of the record types can be held there")
        }
        return try {
            val there = to.host.read(d).rrsets.associateBy { it.key }
            // Keys already at the destination are SET (replaced) and the rest are ADDed. The last
            // argument records which case applied.
            val edits = sup.map { r ->
                Edit(r.name, r.type,
                    if (there.containsKey(r.key)) EditMode.SET else EditMode.ADD,
                    r.ttl, r.values, there.containsKey(r.key))
            }
            val plan = to.preview(d, edits)
            // Any blocker stops the whole copy before anything is applied. Only the first blocker
            // is reported.
            if (plan.blockers.isNotEmpty()) {
                return CopyResult(all.size, 0, dropped, false, plan.blockers.first())
            }
            // Even with no changes, the destination is read back below, so records already in
            // place still verify.
            if (plan.changes.isNotEmpty()) {
                to.apply(d, plan, reason)
            }
            val now = to.host.read(d).rrsets
            // A record is present only if its key exists and every one of its values matches after
            // norm. Extra values at the destination are allowed.
            val missing = sup.filter { r ->
                now.none { n ->
                    n.key == r.key && r.values.all { v ->
                        n.values.any { norm(it) == norm(v) }
                    }
                }
            }
            // At most three names are listed. With 5 missing, the text is "5 did not appear: "
            // followed by three of them.
            CopyResult(all.size, sup.size - missing.size, dropped, missing.isEmpty(),
                if (missing.isEmpty()) null
                else missing.size.toString() + " did not appear: " +
                    missing.take(3).joinToString(", ") { "${it.type} ${it.name}" })
        } catch (e: Exception) {
            CopyResult(all.size, 0, dropped, false, e.message ?: "an error")
        }
    }

    internal fun copyZone(d: String, fromId: String?, toId: String): String {
        // Each copy attempt starts with this domain cleared, and every path below that fails to
        // verify adds it back, so only the latest attempt decides whether switching is blocked.
        copyUnverified.remove(d)
        // "public" and null both mean there is no host to read. null starts from an empty list,
        // and "public" uses publicRecords(d).
        val from: DnsHost? = if (fromId != null && fromId != "public") {
            host(fromId) ?: run {
                copyUnverified.add(d)
                return " Your old records could not be read, so none were copied. Do not switch the name servers yet."
            }
        } else {
            null
        }
        val to = engineFor(d) ?: return ""
        return try {
            val old = when {
                fromId == null -> HostZone(emptyList())
                from == null -> HostZone(publicRecords(d))
                else -> from.read(d)
            }
            val added = extras[d] ?: emptyList()
            // A backup is saved only when there was a source, even if that source's list is empty.
            if (fromId != null) {
                store.saveBackup(ZoneBackup(d, fromId, c.p.now(),
                    "Before moving the DNS to " + c.providers.displayName(toId),
                    old.rrsets, old.readOnly, old.extras))
            }
            // Added records fill in only keys the old list does not already have.
            val all = old.rrsets + added.filter { a -> old.rrsets.none { it.key == a.key } }
            val r = copyRecords(d, to, all,
                "Copied from " + (if (fromId == null) "your list" else c.providers.displayName(fromId)))
            if (!r.verified) {
                copyUnverified.add(d)
            }
            " " + (if (fromId != null) "The old list is saved in a backup. " else "") + r.sentence(r.verified) +
                (if (r.verified) "" else " Do not switch the name servers until the records are in place.")
        } catch (e: Exception) {
            copyUnverified.add(d)
            " Your old records were not copied (" + (e.message ?: "an error") + ")." +
                (if (fromId != null) " The backup is on this device." else "") +
                " Do not switch the name servers until they are."
        }
    }

    fun planBusy(d: String): Boolean = d in planWork

    fun createManagedZone(d: String, hostId: String) {
        val h = host(hostId) ?: return
        // add returns false when d is already being planned, so a second call does nothing until
        // the finally block clears it.
        if (!planWork.add(d)) return

        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking ${nameOf(hostId)} to take $d…", zoneReady = true)
        controller.scope.launch {
            try {
                // Only the host call itself is mapped to a failed move; later errors propagate.
                val made = try {
                    withContext(controller.p.io) { createZoneOn(h, d) }
                } catch (e: DnsException) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        e.message ?: "${nameOf(hostId)} would not do that.",
                        zoneReady = true,
                        needsDomain = e.needsDomain,
                        said = e.said.orEmpty(),
                    )
                    return@launch
                } catch (e: Exception) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        "Couldn't reach ${nameOf(hostId)}.",
                        zoneReady = true,
                    )
                    return@launch
                }
                when (made) {
                    is ZoneMake.Unavailable -> {
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.NEEDS_COMPANY_PAGE,
                            made.reason, link = made.url, zoneReady = true,
                        )
                    }
                    is ZoneMake.NeedsConfirm -> {
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.FAILED,
                            "${nameOf(hostId)} wants an order for this zone, which the checklist does not place.",
                            zoneReady = true,
                        )
                    }
                    is ZoneMake.Made -> {
                        // Keeps any fields already set for d and changes only hostId; filterNot
                        // then + drops the old entry and appends the new one at the end of the
                        // list.
                        val existing = managed(d) ?: ManagedDomain(name = d)
                        controller.updateSettings(
                            controller.settings.copy(
                                domains = controller.settings.domains.filterNot { it.name == d } +
                                    existing.copy(dnsProvider = hostId),
                            ),
                        )
                        moveTarget[d] = hostId
                        val list = inventory[hostId].orEmpty()
                        // Adds d to the host's list only if absent, so a repeat never duplicates
                        // it.
                        if (list.none { it.name == d })
                            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, false, true)
                        reviewRecords(d, hostId)
                    }
                }
            } finally {
                // Runs on every exit, including the early return@launch paths, so a failed attempt
                // does not block retrying d.
                planWork.remove(d)
            }
        }
    }

    fun reviewRecords(d: String, hostId: String) {
        // Records added by hand for d are discarded on each review.
        extras.remove(d)
        // Picks the first other host that lists d as hosting DNS or registered and is still known
        // to host(); null when none qualifies.
        val src = hostIds().firstOrNull {
            it != hostId && inventory[it].orEmpty().any { x -> x.name == d && (x.hostsDns || x.registered) }
                && host(it) != null
        }
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Looking at the records of $d…", zoneReady = true)

        controller.scope.launch {
            reviewRecords(src, d, hostId)
        }
    }

    /**
     * Returns null on success, otherwise a message to show.
     */
    fun addMoveRecord(d: String, type: String, name: String, value: String): String? {
        val m = moves[d] ?: return "Nothing to add to."
        val t = type.trim().uppercase()
        val n = name.trim().ifBlank { "@" }
        val v = value.trim()
        if (v.isBlank()) return "Type the value of the record."
        if (t !in setOf("A", "AAAA", "CNAME", "MX", "TXT")) return "Choose a record type."
        // Checks only the shape: four dot-separated groups of one to three digits.
        if (t == "A" && !Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(v))
            return "An A record is an address such as 203.0.113.5."
        // Expects digits, one space, then a name with no spaces, as in "10 mail.example.org".
        if (t == "MX" && !Regex("""^\d+ \S+$""").matches(v))
            return "An MX record is a number and a name, such as 10 mail.example.org."
        val r = RRset(n, t, 3600, listOf(v))
        // A record counts as a duplicate only when both key and value match.
        if (m.records.any { it.key == r.key && v in it.values })
            return "That record is already in the list."
        extras[d] = extras[d].orEmpty() + r
        moves[d] = m.copy(records = m.records + r)
        return null
    }

    private fun writeChecklistRecords(d: String, m: DnsMoveState, copyFrom: String?) {
        moves[d] = m.copy(
            phase = MovePhase.WORKING,
            message = "Writing the records to ${nameOf(m.hostId)}…",
        )
        controller.scope.launch {
            continueMove(d, m.hostId, ZoneMake.Made(emptyList()), copyFrom)
        }
    }

    /** Picks a domain's move up again where it waits on the registrar to change the nameservers. */
    fun resumeWait(d: String, hostId: String) {
        // A domain that already has a move in progress is left alone, so a second resume never
        // replaces its state.
        if (moves[d] != null) return
        val h = host(hostId) ?: return
        controller.scope.launch {
            // A failed nameserver lookup still resumes the wait, just with no current nameservers.
            val ns = try {
                withContext(controller.p.io) { nameserversFor(h, d) }
            } catch (e: Exception) { emptyList() }
            // Checked again because another move for this domain may have started while the lookup
            // was suspended.
            if (moves[d] != null) return@launch
            // registrarCan is set only when the domain is registered through the namecheap host and is
            // moving to a different host.
            val reg = host("namecheap") is NamecheapHost &&
                (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered } &&
                hostId != "namecheap"
            moveTarget[d] = hostId
            moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS,
                "Waiting for your registrar. This can take a few hours.",
                nameservers = ns, registrarCan = reg, registrarDone = true)
            watchMove(d)
        }
    }

    /**
     * A pasted key applies only when its selector matches the key's selector.
     */
    internal fun useDkimPaste(k: DkimKey, it: DkimKey) = it.selector == k.selector

    /** The catalogue's base id of a provider id. */
    private fun companyId(x: String): String = ProviderCatalogue.baseId(x)

    /** A record value made comparable: trimmed, unquoted, without a trailing dot, in lower case. */
    private fun norm(v: String): String = v.trim().trim('"').trimEnd('.').lowercase(Locale.ROOT)

    private fun recordLabel(r: RRset): CharSequence = "${r.type} ${r.name}"

    val buy = DomainBuy(c, this)

    val security = DomainSecurity(c, this)

    val dnsApps = DnsForApps(c)

    class CopyResult(
        val total: Int,
        val applied: Int,
        val dropped: List<String>,
        val verified: Boolean,
        val problem: String?,
    ) {
        fun sentence(ok: Boolean): String {
            // With nothing dropped, the suffix is empty and the sentence ends at the copy count.
            val skipped = if (dropped.isEmpty()) ""
                else " ${dropped.joinToString(", ")} records cannot be held there and were not copied."
            return if (ok) "$applied of $total records were copied and read back from the new list.$skipped"
            else buildString {
                append("Only $applied of $total records could be copied")
                if (problem != null) append(" (${problem})")
                append(", and the new list did not read back as the old one.")
                append(skipped)
            }
        }
    }

    companion object
}
