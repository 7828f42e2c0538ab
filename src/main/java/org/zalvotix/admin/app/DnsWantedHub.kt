package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server

/** The desired DNS records for each server's domains: compare each domain's records to what
 *  the server behind it wants and set the difference.
 *
 *  A domain has a PURPOSE:
 *   1. "site"   -> apex A, a wildcard A when apps live under it, CAA, plus the mail records of a managed mail domain.
 *   2. "email"  -> the required MX, TXT and SRV records of the mail template, plus CAA.
 *   3. "parked" -> no records at all. */
class DnsWantedHub(internal val c: Controller) {
    val rows: SnapshotStateMap<String, List<WantedRow>> = mutableStateMapOf()     // serverId -> rows, each tagged by domain
    val checkedAt: SnapshotStateMap<String, Long> = mutableStateMapOf()           // serverId -> time of last full check
    var note: String? = null
        private set

    internal val lookup: DnsLookup get() = c.worldDns

    /** Public IPv4 of a server; falls back to the last one remembered. */
    fun ipOf(s: Server): String? {
        // Each live address is remembered so the last one still answers when no live source has
        // it.
        return liveIpOf(s)?.also { c.netOwners.rememberIp(s.id, it) }
            ?: c.netOwners.lastIpOf(s.id)
    }

    private fun liveIpOf(s: Server): String? {
        s.provider.serviceName?.let { c.ovh.remote[it]?.ip?.let { return it } }
        // Blank host falls back to the SSH target, and failing that to the blank host itself,
        // which the IPv4 test then rejects.
        val host = s.host.ifBlank { null } ?: Commands.sshTarget(s, c.hosts)?.first ?: s.host
        val v4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
        // Only a dotted IPv4 that is neither private nor a VPN address counts as public.
        if (host.matches(v4) && !Commands.isPrivateAddress(host) && !PairHub.isVpnAddress(host)) return host
        fun pub(a: String?) = a?.takeIf { it.matches(v4) && !Commands.isPrivateAddress(it) && !PairHub.isVpnAddress(it) }
        pub(c.pair.machine[s.id]?.ipv4)?.let { return it }
        s.paired?.addresses?.forEach { a -> pub(a.substringAfter("://").substringBefore('/').substringBeforeLast(':'))?.let { return it } }
        pub(c.status[s.id]?.publicV4)?.let { return it }
        // The backup endpoint is the last source: when its host is not public the result is null.
        c.backupServers.doc(s)?.publicEndpoint?.let { NetworksHub.endpointHost(it)?.let { h -> return pub(h) } }
        return null
    }

    /** Domains to reconcile for a server: the names of every domain row of that server. */
    fun domainsOf(s: Server): List<String> = c.domains.rowsFor(s).first.map { it.name }

    /** The full desired set for each of one server's domains, keyed by the domain.
     *  Nothing is wanted when the server has no public address. */
    fun wanted(s: Server): Map<String, List<Edit>> {
        // With no address there is nothing to point names at; check reads the empty map as that
        // case.
        val ip = ipOf(s) ?: return emptyMap()
        // The host names that this server's app tiles use.
        val apps = (c.pair.tiles[s.id] ?: emptyList()).mapNotNull { t ->
            val host = t.address?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')?.lowercase()
            host
        }
        val out = linkedMapOf<String, List<Edit>>()
        for (d in domainsOf(s)) {
            when (purposeOf(d)) {
                PARKED -> out[d] = emptyList()
                EMAIL -> {
                    val m = Templates.mail(MailSpec(d, "mail.$d", ip)).edits
                        .filterNot { it.optional || it.type !in setOf("MX", "TXT", "SRV") }
                    // Duplicates of the same name, type and values are dropped, the first one
                    // kept.
                    out[d] = (m + Edit("@", "CAA", EditMode.ADD, 3600, listOf("0 issue \"letsencrypt.org\""),
                        why = "Only Let's Encrypt may issue certificates for $d"))
                        .distinctBy { "${it.name}|${it.type}|${it.values}" }
                }
                else -> {
                    val e = mutableListOf(Edit("@", "A", EditMode.ADD, 3600, listOf(ip), why = "$d goes to ${s.name}"))
                    // A wildcard is only wanted when some app serves a name under the domain on this
                    // server, or when the server runs ZalvoTix.
                    val under = apps.filter { it.endsWith(".$d") }
                    // runsZalvoTix may be null, which counts as false.
                    val expose = under.isNotEmpty() || s.runsZalvoTix == true
                    if (expose)
                        e += Edit("*", "A", EditMode.ADD, 3600, listOf(ip), why = "Every app name under $d goes to ${s.name}")
                    e += Edit("@", "CAA", EditMode.ADD, 3600, listOf("0 issue \"letsencrypt.org\""),
                        why = "Only Let's Encrypt may issue certificates for $d")
                    // A managed mail domain also carries its mail records, unless its mail goes to another server.
                    val md = c.domains.managed(d)
                    // Mail records are added only when this server is the mail server or none is
                    // set.
                    if (md?.mail == true && (md.mailServerId == null || md.mailServerId == s.id)) {
                        val t = Templates.mail(MailSpec(d, "mail.$d", ip))
                        // CAA and the apex A are already wanted above, so the template's copies
                        // are dropped.
                        e += t.edits.filterNot { it.optional || it.type == "CAA" || (it.name == "@" && it.type == "A") }
                    }
                    out[d] = e.distinctBy { "${it.name}|${it.type}|${it.values}" }
                }
            }
        }
        return out
    }

    /**
     * Purposes are stored by lowercased domain; a domain with none stored is SITE.
     */
    fun purposeOf(d: String): String = c.settings.domainPurpose[d.lowercase()] ?: SITE
    fun setPurpose(s: Server, d: String, purpose: String) {
        val m = c.settings.domainPurpose.toMutableMap()
        // SITE is never stored, so it stays the default.
        if (purpose == SITE) m.remove(d.lowercase()) else m[d.lowercase()] = purpose
        c.updateSettings(c.settings.copy(domainPurpose = m))
        // Re-checks in the background so the rows follow the new purpose.
        c.scope.launch { check(s) }
    }

    /** Whether the operator accepted a (domain, group) as it is -- a durable decision, stored in
     *  settings by domain + group, not derived from live records. */
    fun isAccepted(d: String, group: String): Boolean =
        "${d.lowercase()}|$group" in c.settings.acceptedItems
    fun toggleAccepted(s: Server, d: String, group: String) {
        // Flip exactly ONE (domain, group).
        val key = "${d.lowercase()}|$group"
        // The new accepted state: true when the key was not stored before.
        val now = key !in c.settings.acceptedItems
        c.updateSettings(c.settings.copy(
            acceptedItems = if (now) c.settings.acceptedItems + key else c.settings.acceptedItems - key))
        // The cached rows are updated in place, so the change shows without a re-check.
        rows[s.id]?.let { l ->
            rows[s.id] = l.map { if (it.domain == d && it.group == group) WantedRow(it.domain, it.edit, it.state, it.found, it.owned, now) else it }
        }
    }

    /** Checks this server's wanted records against DNS and stores the rows. Returns error text or null. */
    suspend fun check(s: Server): String? {
        val w = wanted(s)
        // An empty wanted map means either no public address or no domain.
        if (w.isEmpty()) return if (ipOf(s) == null) "${s.name} has no public address to point names at." else "No domain is linked to ${s.name}."
        val out = ArrayList<WantedRow>()
        // DNS lookups run on the io dispatcher; the rows are then replaced as a whole.
        withContext(c.p.io) { checkWanted(w, this@DnsWantedHub, out) }
        rows[s.id] = out; checkedAt[s.id] = c.p.now(); return null
    }

    /** Whether the domain is linked to THIS server -- the one precondition for writing its DNS.
     *  The link lives in settings; a link that was only guessed does not count. */
    fun linkedTo(s: Server, d: String): Boolean =
        c.settings.domainServers[d.lowercase()] == s.id && d.lowercase() !in c.settings.domainGuessed

    /** A catch-all wildcard (*) or the certificate lock (CAA): when missing, these are only
     *  added where the zone is known to hold nothing there yet. */
    private fun guarded(e: Edit) = (e.name == "*" && (e.type == "A" || e.type == "AAAA")) || e.type == "CAA"

    /** The server's domains whose DNS can be edited from here. */
    fun editable(s: Server): List<String> = domainsOf(s).filter { c.domains.canEdit(it) }

    /** APPLY the missing/wrong records for every domain on one server that has any -- one click for the
     *  whole list. Checks first when nothing was checked yet, and re-checks afterwards. Every
     *  difference left alone is reported. */
    suspend fun apply(
        s: Server,
        /** Step callback so the console ensure can LOG what it is actually doing. */
        onStep: (String) -> Unit = {},
        /** Restrict the whole read → write → verify cycle to ONE domain's rows; null means every domain. */
        only: String? = null,
    ): String? {
        onStep("read")
        // Checks only when this server has no rows yet; an error from that check ends the apply
        // with its text.
        val cur = rows[s.id] ?: run {
            check(s)?.let { return it }
            rows[s.id].orEmpty()
        }
        // Cleared up front so a note from an earlier run never outlives this one.
        note = null
        val errs = mutableListOf<String>(); val alreadyAddrs = mutableListOf<String>()
        val writes = mutableMapOf<String, List<Edit>>()
        // The one-domain filter ignores case.
        for ((d, rs) in cur.groupBy { it.domain }.filter { only == null || it.key.equals(only, true) }) {
            val toWrite = rs.mapNotNull { r ->
                if (r.accepted) null                                       // settled by the operator
                else if (r.state == CheckState.MISSING) r.edit
                else if (r.state == CheckState.DIFFERENT && r.owned) r.edit.copy(mode = EditMode.SET, explicit = true)
                else null
            }
            if (toWrite.isEmpty()) continue
            // The link is checked only once there is something to write, so a domain that needs
            // nothing never reports as unlinked.
            if (!linkedTo(s, d)) {
                errs += "$d: it isn't linked to ${s.name} yet, so nothing was written. Link it to ${s.name} first, or add the records by hand."
                continue
            }
            onStep("write")
            val engine = c.domains.engineFor(d)
            if (engine == null) { errs += "$d: its DNS host is not connected"; continue }
            try {
                val zone = c.domains.zoneOf(d)
                // What the DNS company holds now; null when it could not be read.
                val records = runCatching { withContext(c.p.io) { engine.host.read(zone).rrsets } }.getOrNull()
                val byEdit = rs.associateBy { it.edit }
                val kept = toWrite.filter { ed ->
                    val row = byEdit[ed] ?: byEdit.entries.firstOrNull { it.key.name == ed.name && it.key.type == ed.type }?.value
                    // A missing wildcard or CAA is written only when the zone was read and holds
                    // nothing of that type at the name, or a CNAME at the wildcard. An unreadable
                    // zone (records == null) drops it.
                    if (row?.state == CheckState.MISSING && guarded(ed))
                        records != null && records.none {
                            it.name.equals(c.domains.inZone(d, ed.name), true) &&
                                (it.type == ed.type || (ed.name == "*" && it.type == "CNAME"))
                        }
                    else true
                }
                if (kept.isEmpty()) {
                    errs += "$d: left the wildcard and the padlock alone, because the DNS company already has records there (or could not be read)."
                    continue
                }
                val blocked = withContext(c.p.io) {
                    // Names are turned into in-zone names here, the same form the guard compares
                    // against.
                    val plan = engine.preview(zone, kept.map { it.copy(name = c.domains.inZone(d, it.name)) })
                    when {
                        plan.canApply -> { engine.apply(zone, plan, "Set every name for ${s.name}'s apex domain"); null }
                        // The empty string marks "nothing to change", kept apart from null
                        // (applied) and from a blocker text.
                        plan.blockers.isEmpty() -> { alreadyAddrs += d; "" }
                        else -> plan.blockers.firstOrNull()
                    }
                }
                when {
                    blocked == "" -> Unit     // nothing to change
                    blocked == null -> writes[d] = kept
                    else -> errs += "$d: $blocked"
                }
            } catch (x: Exception) { errs += "$d: ${x.message ?: "the change failed"}" }
        }
        // Re-check so the rows show what is now published.
        onStep("verify")
        // Runs even when every domain failed, so the rows always show what is published; its error
        // text is not used.
        check(s)
        // Written domains become managed domains of this server.
        for ((d, e) in writes) markManaged(s, d, e)
        // The note is set only when nothing failed and nothing was written; any error leaves it
        // null.
        if (errs.isEmpty() && writes.isEmpty()) {
            val addrs = alreadyAddrs.distinct()
            note = if (addrs.isNotEmpty()) "Already set at ${addrs.joinToString(" and ")} — nothing to change" else "Nothing needed changing"
        }
        return errs.ifEmpty { null }?.joinToString(" ")
    }

    /** Records the written edits as a managed domain of this server, off the main thread. */
    suspend fun markManaged(s: Server, domain: String, edits: List<Edit>): Boolean = withContext(c.p.io) {
        markManaged(s, this@DnsWantedHub, domain, edits)
    }

    /** Swap one row to the proposed value as a SET (replace), then re-check. Returns error text or null. */
    suspend fun replace(s: Server, r: WantedRow): String? {
        val engine = c.domains.engineFor(r.domain) ?: return "${r.domain}: its DNS company is not connected, so add it by hand."
        return try {
            // The re-check follows a success or a blocker, but not an exception.
            withContext(c.p.io) {
                val zone = c.domains.zoneOf(r.domain)
                val plan = engine.preview(zone, listOf(r.edit.copy(name = c.domains.inZone(r.domain, r.edit.name), mode = EditMode.SET, explicit = true)))
                if (plan.canApply) { engine.apply(zone, plan, "Replace ${r.fqdn} for ${s.name}"); null }
                else plan.blockers.firstOrNull()
            }.also { check(s) }
        } catch (e: Exception) {
            e.message ?: "The change failed."
        }
    }

    /** Where an edit has to be made by hand: the DNS page of whoever answers for the domain. */
    fun whereTo(domain: String): String =
        c.domains.row(domain)?.answeredBy?.let { "$it's DNS page" } ?: "the DNS page of the company that holds $domain"

    companion object {
        // A domain's PURPOSE. "site" = web records, "email" = a mail domain, "parked" = no records.
        const val SITE = "site"; const val EMAIL = "email"; const val PARKED = "parked"

        /** The row state, decided against the zone when it could be read: OK when every wanted value
         *  is published, MISSING when nothing of that name and type is, else DIFFERENT with what is there. */
        fun fromZone(e: Edit, state: CheckState, found: String, zone: List<RRset>?): Pair<CheckState, String> {
            // An unreadable zone or a row already OK keeps the state and text it came with; only a
            // readable zone can change them.
            if (zone == null || state == CheckState.OK) return state to found
            val want = e.values.map { Zone.norm(e.type, it) }
            // CAA is tag-specific: only published values with the same tag are compared.
            val tag = if (e.type == "CAA") want.first().split(' ').getOrNull(1) else null
            val got = zone.filter { it.name.equals(e.name, true) && it.type == e.type }
                .flatMap { it.values }.map { Zone.norm(e.type, it) }
                .filter { tag == null || it.split(' ').getOrNull(1) == tag }
            return when {
                // Extra published values do not matter; OK needs only every wanted value to be
                // among them, and the found text becomes the first wanted value.
                want.all { it in got } -> CheckState.OK to want.first()
                got.isEmpty() -> CheckState.MISSING to "Nothing published"
                else -> CheckState.DIFFERENT to got.joinToString(" | ")
            }
        }

        /** Record type → display group. */
        fun groupKey(type: String): String = when (type) {
            "A", "AAAA", "CNAME", "ALIAS" -> "points"        // where traffic goes
            "MX", "SRV", "TXT" -> "mail"
            "CAA" -> "caa"
            else -> "other"
        }
    }

}
