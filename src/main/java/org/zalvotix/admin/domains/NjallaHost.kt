package org.zalvotix.admin.domains

import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.njalla.NjallaRecord

// DNS hosting through Njalla's API. Njalla serves DNS only for domains
// registered with it. Record types outside SUPPORTED are read and shown but
// never written.
class NjallaHost(private val api: NjallaApi) : DnsHost {

    override val id = "njalla"
    override val name = "Njalla"

    override fun supports(type: String) = type in SUPPORTED

    // Turns a NjallaFailure into the shared DnsException.
    internal fun <T> run(f: () -> T): T = try {
        f()
    } catch (e: NjallaFailure) {
        // A failure with no message still yields a DnsException, carrying an empty text.
        throw DnsException(e.message ?: "", e.code, e.link)
    }

    // Every domain in the Njalla account, sorted by name.
    override fun domains(): List<HostDomain> =
        run { api.domains() }
            .map { HostDomain(it.name, true, true, it.expiry) }
            .sortedBy { it.name }

    // The apex NS records, or Njalla's defaults when there are none or the
    // lookup fails.
    override fun nameservers(domain: String): List<String> =
        runCatching {
            // Any failure is caught by runCatching, so the lookup falls back to DEFAULT_NS instead
            // of throwing.
            run { api.records(domain) }
                .filter { it.type == "NS" && it.name == "@" }
                .map { it.content.trimEnd('.') }
        }.getOrDefault(emptyList()).ifEmpty { DEFAULT_NS }

    // Nothing to create: a domain already in the account is ready, any other
    // gets a reason instead of a zone.
    override fun createZone(domain: String): ZoneMake {
        // Only the requested name is lowercased before it is compared with the account's names.
        val there = domains().any { it.name == domain.lowercase() }
        if (there) return ZoneMake.Made(nameservers(domain), already = true)
        return ZoneMake.Unavailable(
            "Njalla only answers DNS for domains registered with it. " +
                "Register the name there, or move it to Njalla first.",
            url = "https://njal.la/domains/")
    }

    /**
     * MX values carry the priority first, with 0 when Njalla gives none: priority 10 and host
     * mx.example read as "10 mx.example".
     */
    private fun valueOf(r: NjallaRecord) =
        if (r.type == "MX") "${r.prio ?: 0} ${r.content}" else r.content

    override fun read(domain: String): HostZone {
        val all = Zone.group(run { api.records(domain) }
            .map { Triple(it.name, it.type, Pair(it.ttl, valueOf(it))) })
        // Unsupported types, types managed elsewhere and the apex NS records are shown but left
        // out of the editable set.
        val readOnly = all.filter { it.type !in SUPPORTED ||
            it.type in Zone.managedTypes || (it.name == "@" && it.type == "NS") }
        return HostZone(all - readOnly.toSet(), readOnly)
    }

    // MX priorities Njalla will not take.
    override fun conflicts(zone: HostZone, changes: List<Change>): List<String> = buildList {
        changes.forEach { c ->
            if (c.type == "MX") c.after?.values.orEmpty().forEach { v ->
                val prio = v.trim().split(Regex("\\s+")).firstOrNull()?.toIntOrNull()
                if (prio != null && prio !in NjallaApi.PRIORITIES)
                    add("Njalla only takes a mail priority of " +
                        "${NjallaApi.PRIORITIES.joinToString(", ")}. ${c.name} has $prio.")
            }
        }
    }

    // Turns a value into what Njalla's API takes: trailing dots off host
    // names, and an MX split into its host and its priority.
    private fun content(type: String, v: String): Pair<String, Int?> = when (type) {
        "MX" -> {
            val parts = v.trim().split(Regex("\\s+"), limit = 2)
            // "20 mail.example." gives ("mail.example", 20). A missing or non-numeric priority
            // falls back to 10, and a value with one word leaves the host empty.
            parts.getOrElse(1) { "" }.trimEnd('.') to (parts[0].toIntOrNull() ?: 10)
        }
        "NS"        -> v.trimEnd('.') to null
        "CNAME"     -> v.trimEnd('.') to null
        else        -> v to null
    }

    override fun write(domain: String, changes: List<Change>) {
        // With no changes, nothing is fetched from the API.
        if (changes.isEmpty()) return
        val fqdn = domain.lowercase()
        // The records are fetched once, and every change is matched against this one list.
        val existing = run { api.records(fqdn) }
        changes.forEach { c ->
            val have = existing.filter { it.name == c.name && it.type == c.type }
                .map { it to Zone.norm(c.type, valueOf(it)) }
            val wanted = c.after?.values.orEmpty()
            // Njalla takes only certain TTLs, so snap to one of them.
            val ttl = c.after?.let { NjallaApi.snapTtl(it.ttl) }

            // A change with no after-state wants nothing, so all its matching records are removed.
            have.forEach { (r, v) ->
                if (v !in wanted) run { api.removeRecord(fqdn, r.id) }
            }
            val kept = have.filter { (_, v) -> v in wanted }
            // Records that kept their values still have to move to the new TTL.
            if (ttl != null) kept.forEach { (r, v) ->
                if (r.ttl != ttl) {
                    val (value, prio) = content(c.type, v)
                    run { api.editRecord(fqdn, r.id, c.name, c.type, value, ttl, prio) }
                }
            }
            wanted.forEach { v ->
                if (kept.none { (_, old) -> old == v }) {
                    val (value, prio) = content(c.type, v)
                    run { api.addRecord(fqdn, c.name, c.type, value, ttl ?: 10800, prio) }
                }
            }
        }
    }

    companion object {
        val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "CAA", "NS")

        // Njalla's own nameservers.
        val DEFAULT_NS = listOf("1-you.njalla.no", "2-can.njalla.in", "3-get.njalla.fo")
    }
}
