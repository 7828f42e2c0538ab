package org.zalvotix.admin.app

/** Table of known hosting networks and the offline matching of provider
 *  names against it.
 */
internal object KnownNetworks {
    /**
     * Words must be lowercase, since they are compared against lowercased text.
     */
    class Net(val id: String, val name: String, val words: List<String>)

    /** id | definitive name | lowercase words accepted by the fallback. */
    val table: List<Net> = listOf(
        Net("ovh", "OVHcloud", listOf("ovh", "ovhcloud", "ovh sas", "ovh hosting")),
        Net("contabo", "Contabo", listOf("contabo")),
        Net("hetzner-cloud", "Hetzner", listOf("hetzner")),
        Net("digitalocean", "DigitalOcean", listOf("digitalocean", "digital ocean")),
        Net("upcloud", "UpCloud", listOf("upcloud")),
        Net("njalla", "Njalla", listOf("njalla", "1337 services")),
        Net(
            "alphavps", "AlphaVPS",
            listOf("alphavps", "alpha vps", "da international group", "org digl3 ripe"),
        ),
        Net("scaleway", "Scaleway", listOf("scaleway", "online s.a.s")),
        Net("vultr", "Vultr", listOf("vultr", "choopa")),
        Net("linode", "Linode", listOf("linode", "akamai connected")),
        Net("aws", "Amazon Web Services", listOf("amazon")),
        Net("google", "Google Cloud", listOf("google")),
    )

    /**
     * Returns null for an id not in the table.
     */
    fun byId(id: String): HostCompany? =
        table.firstOrNull { it.id == id }?.let { HostCompany(it.id, it.name) }

    /** Scans the given names for the known words of each network. */
    fun match(names: List<String>): HostCompany? {
        // Padding each name with spaces lets " word " match at its start and end. For example,
        // "OVH SAS, Inc." becomes " ovh sas inc. ".
        val texts = names.map {
            " " + it.lowercase().replace(Regex("[^a-z0-9.]+"), " ").trim() + " "
        }
        // Multi-word entries are also matched with whitespace removed, so
        // "digitalocean" in a name matches the word "digital ocean".
        val joined = texts.map { it.replace(" ", "") }
        // Table order decides ties, and the first matching network wins. Single words must stand
        // whole or end at a dot. Multi-word entries match anywhere. An empty name list gives null.
        return table.firstOrNull { n ->
            n.words.any { w ->
                texts.any { t ->
                    t.contains(" $w ") || t.contains(" $w.") ||
                        (w.contains(' ') && t.contains(w))
                } ||
                    (w.contains(' ') && joined.any { it.contains(w.replace(" ", "")) })
            }
        }?.let { HostCompany(it.id, it.name) }
    }
}
