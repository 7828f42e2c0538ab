package org.zalvotix.admin.vpn

/**
 * Builds the WireGuard allowed-ips list for a split tunnel.
 *
 * `tunnel` is the list of tunnel routes, `pub` the resolved public addresses
 * of the host. Default routes are stripped (this is an include tunnel) and
 * malformed entries dropped.
 */
object SplitTunnel {

    private val DEFAULTS = setOf("0.0.0.0/0", "::/0")

    // A domain name we accept: one or more lowercase labels, no wildcards.
    private val DOMAIN = Regex("^[a-z0-9]([a-z0-9-]{0,62})(\\.[a-z0-9]([a-z0-9-]{0,62}))*$")

    /** Most domains returned by [domains]. */
    const val MAX_DOMAINS = 16

    /** True if [r] is a default route. */
    fun isDefaultRoute(r: String): Boolean = r.trim() in DEFAULTS

    fun routes(tunnel: List<String>, pub: PublicAddresses?,
               own: List<String> = emptyList()): List<String> = rawRoutes(tunnel, pub, own)

    /**
     * The endpoint host as a bare address: strips the port and the brackets
     * of an IPv6 literal. Null when nothing is left.
     */
    fun endpointHost(e: String?): String? {
        val t = e?.trim().orEmpty()
        if (t.isEmpty()) return null
        val h = if (t.startsWith("[")) t.substringAfter('[').substringBefore(']')
                else if (t.count { it == ':' } > 1) t           // bare IPv6, no port
                else t.substringBeforeLast(':', t)
        return h.lowercase().ifEmpty { null }
    }

    private fun rawRoutes(tunnel: List<String>, pub: PublicAddresses?,
                          own: List<String>): List<String> {
        val base = tunnel.map { it.trim() }
            .filter { it.isNotEmpty() && !isDefaultRoute(it) && valid(it) }
        if (pub == null) {
            // No resolved host: add our own valid IPv4 routes, never a default route.
            val keep = ArrayList<String>()
            for (c in own) {
                val p = c.trim()
                if (valid(p) && !isDefaultRoute(p) && !p.contains(':')) keep.add(p)
            }
            return (base + keep).distinct()
        }
        val v4 = pub.v4.mapNotNull { host(it, false) }.map { "$it/32" }
        // IPv6 host routes only when the tunnel carries IPv6.
        val v6 = if (pub.tunnelV6 != null) pub.v6.mapNotNull { host(it, true) }.map { "$it/128" }
                 else emptyList()
        return (base + v4 + v6).distinct()
    }

    /** Include-all for both address families. */
    fun allInternet(): List<String> = listOf("0.0.0.0/0", "::/0")

    private fun valid(r: String): Boolean = Prefix.parse(r) != null

    // The bare address of [a] if it parses as a host of the wanted family.
    private fun host(a: String, v6: Boolean): String? {
        val t = a.trim().substringBefore('/')
        val p = Prefix.parse(if (v6) "$t/128" else "$t/32") ?: return null
        // Rejects an address whose parsed family is not the one asked for.
        return if (p.v6 == v6) t else null
    }

    /** The normalized, valid suffixes and names of [scope], at most [MAX_DOMAINS]. */
    fun domains(scope: DnsScope?): List<String> {
        // Entries are trimmed, lowercased and lose a trailing dot, so "Example.COM." and
        // "example.com" count once. The cap applies after duplicates are removed.
        return scope?.let {
            (it.suffixes + it.names)
                .map { d -> d.trim().trimEnd('.').lowercase() }
                .filter { d -> d.length <= 253 && DOMAIN.matches(d) }
                .distinct().take(MAX_DOMAINS)
        } ?: emptyList()
    }

    /** True if [name] equals one of [domains] or is a subdomain of one. */
    fun matches(name: String, domains: List<String>): Boolean {
        val n = name.trim().trimEnd('.').lowercase()
        // The leading dot means "a.example.com" matches "example.com" but "badexample.com" does
        // not.
        return domains.any { n == it || n.endsWith(".$it") }
    }
}
