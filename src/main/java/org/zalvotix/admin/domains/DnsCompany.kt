package org.zalvotix.admin.domains

/** Name the company that answers for a domain, when we can tell from the nameservers. */
object DnsCompany {

    /**
     * Order matters: both passes in of return the first company in this list that matches.
     */
    private val known: List<Pair<String, List<String>>> = listOf(
        "OVH" to listOf("ovh.net", "ovh.ca", "ovh.com", "anycast.me"),
        "deSEC" to listOf("desec.io", "desec.org"),
        "Namecheap" to listOf("registrar-servers.com", "namecheaphosting.com"),
        "Cloudflare" to listOf("cloudflare.com"),
        "Hetzner" to listOf("hetzner.com", "hetzner.de", "your-server.de", "first-ns.de", "second-ns.de", "second-ns.com", "first-ns.com"),
        "Porkbun" to listOf("porkbun.com"),
        "Njalla" to listOf("njalla.no", "njalla.in", "njalla.fo", "njal.la"),
        "IONOS" to listOf("ui-dns.com", "ui-dns.de", "ui-dns.org", "ui-dns.biz"),
        "Vultr" to listOf("vultr.com"),
        "Linode" to listOf("linode.com"),
        "Infomaniak" to listOf("infomaniak.ch"),
        "Azure" to listOf("azure-dns.com", "azure-dns.net", "azure-dns.org", "azure-dns.info"),
        "DigitalOcean" to listOf("digitalocean.com"),
        "Google" to listOf("googledomains.com", "google.com"),
        "AWS Route 53" to listOf("awsdns-"),
        "GoDaddy" to listOf("domaincontrol.com"),
        "Gandi" to listOf("gandi.net"),
    )

    /** A company whose suffixes match every nameserver wins first, then one that matches any of
     *  them; otherwise the last two labels of the first nameserver, or null. */
    fun of(ns: List<String>): String? {
        if (ns.isEmpty()) return null
        // Lowercase and strip dots at both ends so that "NS1.OVH.NET." matches "ovh.net".
        val names = ns.map { it.lowercase().trim('.') }
        for ((company, parts) in known) {
            // A pattern ending in "-" matches anywhere in the name, so "ns-1.awsdns-12.org" counts
            // as AWS Route 53.
            val all = names.all { n -> parts.any { p -> n.endsWith(p) || (p.endsWith("-") && n.contains(p)) } }
            if (all) return company
        }
        // When the nameservers are mixed, the first listed company that matches any of them wins.
        for ((company, parts) in known) {
            val any = names.any { n -> parts.any { p -> n.endsWith(p) || (p.endsWith("-") && n.contains(p)) } }
            if (any) return company
        }
        // For "ns1.example.org" this gives "example.org"; a one-label name has no dot and yields
        // null.
        val base = names.first().split('.').takeLast(2).joinToString(".")
        return if (base.contains('.')) base else null
    }

    /** The provider key for a company by name, null when there is none. */
    fun providerId(company: String): String? = when (company) {
        "deSEC" -> "desec"
        "Porkbun" -> "porkbun"
        "OVH" -> "ovh"
        "Hetzner" -> "hetzner-dns"
        "Namecheap" -> "namecheap"
        "Njalla" -> "njalla"
        else -> null
    }
}
