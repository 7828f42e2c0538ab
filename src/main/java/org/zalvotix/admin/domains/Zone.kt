package org.zalvotix.admin.domains

/**
 * Pure helpers for zone data: converting between fully qualified and relative names,
 * normalising record values, grouping records into record sets and checking values.
 *
 * A name is kept relative to its zone, with "@" for the apex. Values are normalised and
 * sorted, so two readings of the same record set that differ only in ordering compare equal.
 */
object Zone {

    /**
     * Record types that belong to the zone itself (SOA and DNSSEC records) rather than to
     * the record sets the operator edits.
     */
    val managedTypes = setOf(
        "SOA", "RRSIG", "NSEC", "NSEC3",
        "NSEC3PARAM", "DNSKEY", "CDS", "CDNSKEY",
    )

    /** Fully qualified "shop.example.org" to the relative form. */
    fun rel(fqdn: String, domain: String): String {
        val f = fqdn.trim().trimEnd('.').lowercase()
        val d = domain.trim().trimEnd('.').lowercase()
        return when {
            f == d || f == "@" || f.isEmpty() -> "@"
            // With zone "example.org", "Shop.Example.org." gives "shop". A name outside the zone
            // comes back lower-cased but otherwise unchanged.
            f.endsWith(".$d") -> f.removeSuffix(".$d")
            else -> f
        }
    }

    /** The inverse: the relative form and the zone give back a fully qualified name. */
    fun fqdn(rel: String, domain: String): String =
        if (rel == "@" || rel.isEmpty()) domain else "$rel.$domain"

    private fun dot(s: String): String {
        val t = s.trim().lowercase()
        return if (t.endsWith(".")) t else "$t."
    }

    /**
     * One canonical text per value, so two readings of the same record compare equal.
     */
    fun norm(type: String, value: String): String {
        val v = value.trim()
        return when (type) {
            "A", "AAAA" -> v.lowercase()
            "CNAME", "NS", "PTR" -> dot(v)
            "MX" -> {
                val p = v.split(Regex("\\s+"))
                // Only the preference and host are kept, so any extra fields are dropped. With
                // fewer than two fields the value stays as typed, and checkValue rejects it.
                if (p.size >= 2) "${p[0]} ${dot(p[1])}" else v
            }
            "SRV" -> {
                val p = v.split(Regex("\\s+"))
                if (p.size >= 4) "${p[0]} ${p[1]} ${p[2]} ${dot(p[3])}" else v
            }
            "CAA" -> {
                // The lazy group with optional quotes drops surrounding quotes. The tag is
                // lower-cased and the value quoted again, so quoted and bare forms compare equal.
                val m = Regex("""^(\d+)\s+(\w+)\s+"?(.*?)"?$""").find(v)
                if (m != null) "${m.groupValues[1]} ${m.groupValues[2].lowercase()} \"${m.groupValues[3]}\""
                else v
            }
            // A TXT value may be quoted and split across several strings; join it back
            // into one value.
            "TXT" -> unquote(v)
            else -> v
        }
    }

    /** The inverse of [quoteTxt]: take a quoted TXT value apart and join it back together. */
    fun unquote(v: String): String {
        val t = v.trim()
        if (!t.startsWith("\"")) return t
        val parts = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(t).map {
            // This reverses the escaping that quoteTxt applies to each chunk.
            it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\")
        }.toList()
        // When no complete quoted string is found, the trimmed input is returned as typed.
        return if (parts.isEmpty()) t else parts.joinToString("")
    }

    /**
     * A TXT value, quoted in chunks of up to 255 characters. The chunks are written as
     * adjacent strings, which read back as one value.
     */
    fun quoteTxt(v: String): String =
        v.chunked(255).ifEmpty { listOf("") }.joinToString(" ") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }

    /** A record set, normalised and sorted, from whatever the operator typed. */
    fun rrset(name: String, type: String, ttl: Int, values: List<String>): RRset =
        RRset(
            name.lowercase().ifEmpty { "@" },
            type.uppercase(),
            ttl,
            values.map { norm(type.uppercase(), it) }.distinct().sorted(),
        )

    /** Two read sets are the same, record in a different order and all. */
    fun same(a: RRset?, b: RRset?): Boolean =
        a != null && b != null && a.name == b.name && a.type == b.type && a.values == b.values

    /**
     * A flat list of records, grouped back into record sets. The TTL of a set is the lowest
     * TTL among its records. Sets are sorted by name, apex first, then by type.
     */
    fun group(records: List<Triple<String, String, Pair<Int, String>>>): List<RRset> {
        // records: rel, type, (ttl, value)
        val sets = records.groupBy { (it.first.lowercase().ifEmpty { "@" }) to it.second.uppercase() }
            .map { (key, v) -> rrset(key.first, key.second, v.minOf { it.third.first }, v.map { it.third.second }) }
        // "@" sorts as the empty string so the apex comes before every other name; names starting
        // with "*" or a digit would otherwise sort ahead of "@".
        return sets.sortedWith(compareBy({ if (it.name == "@") "" else it.name }, { it.type }))
    }

    /**
     * Plain words for record types, so "TXT" is shown as "Text".
     */
    fun typeWords(t: String): String = when (t) {
        "A" -> "Address (IPv4)"
        "AAAA" -> "Address (IPv6)"
        "MX" -> "Mail server"
        "NS" -> "Name server"
        "TXT" -> "Text"
        "CNAME" -> "Alias"
        "SRV" -> "Service"
        "CAA" -> "Certificate rule"
        "PTR" -> "Reverse"
        else -> t
    }

    // --- validation ---------------------------------------------------------------------

    private val label = Regex("""^[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?$""")
    private val domain = Regex("""^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,63}$""")

    /** A relative name: "@", or a dotted run of labels, where a label may be the wildcard "*". */
    fun validName(rel: String): Boolean {
        if (rel == "@") return true
        // An empty label, as in "a..b" or a trailing dot, fails the label pattern.
        return rel.split('.').all { it == "*" || label.matches(it) }
    }

    /**
     * At least two labels and an alphabetic last label are required, so "localhost" fails.
     */
    fun validDomain(d: String): Boolean = domain.matches(d.trim().lowercase())

    /**
     * Checks the value for its type and returns a message the operator can act on, or null
     * when it fits.
     */
    fun checkValue(type: String, v: String): String? {
        // Validation runs on the normalised value, so the trailing dot that norm adds is what the
        // MX, SRV and host patterns expect. The type must already be upper case; any other type
        // passes with null.
        val x = norm(type, v)
        return when (type) {
            "A" -> if (x.matches(Regex("""^(\d{1,3})(\.\d{1,3}){3}$""")) &&
                x.split('.').all { it.toInt() <= 255 }
            ) null else "An address looks like 203.0.113.9."
            "AAAA" -> if (x.contains(':') && x.all { it in "0123456789abcdef:" }) null
            else "That is not an IPv6 address."
            "MX" -> if (x.matches(Regex("""^\d{1,5} \S+\.$""")))
                null else "A mail server is a number and a name, like 10 mail.example.org."
            "NS", "PTR", "CNAME" -> if (validDomain(x.trimEnd('.'))) null
            else "That is not a host name."
            "SRV" -> if (x.matches(Regex("""^\d+ \d+ \d+ \S+\.$""")))
                null else "A service record is priority, weight, port and a name."
            "CAA" -> if (x.matches(Regex("""^\d+ (issue|issuewild|iodef) ".*"$""")))
                null else "A certificate rule looks like 0 issue \"letsencrypt.org\"."
            "TXT" -> when {
                x.isEmpty() -> "The text is empty."
                // The length is counted after unquoting, so the quotes and escapes added by
                // quoteTxt do not count.
                x.length > 2000 -> "That text is too long."
                else -> null
            }
            else -> null
        }
    }
}
