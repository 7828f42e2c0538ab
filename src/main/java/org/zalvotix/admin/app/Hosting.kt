package org.zalvotix.admin.app

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

/**
 * Decides which company hosts a server, or null when it cannot tell.
 */
object Hosting {
    /** The linked company first, then the network lookup, then a home network. */
    fun choose(linked: HostCompany?, lookup: HostCompany?, atHome: Boolean): HostedBy? = when {
        // The linked company wins even when the network lookup names another one.
        linked != null -> HostedBy(HostedBy.How.LINKED, linked)
        lookup != null -> HostedBy(HostedBy.How.LOOKUP, lookup)
        // A home network gives a result with no company.
        atHome -> HostedBy(HostedBy.How.HOME, null)
        else -> null
    }

    /** The company the app already has a connection to, or null. */
    fun linkedOf(s: Server): HostCompany? = when (s.provider.type) {
        ProviderType.OVH -> KnownNetworks.byId("ovh")
        ProviderType.CONTABO -> KnownNetworks.byId("contabo")
        ProviderType.HETZNER -> KnownNetworks.byId("hetzner-cloud")
        ProviderType.UPCLOUD -> KnownNetworks.byId("upcloud")
        ProviderType.NJALLA -> KnownNetworks.byId("njalla")
        ProviderType.ALPHAVPS -> KnownNetworks.byId("alphavps")
        // These provider types have no known network, so there is no link.
        ProviderType.OTHER, ProviderType.NONE -> null
    }

    /** True for private IPv4 ranges and local-only host names. */
    fun atHome(host: String?): Boolean {
        val h = host?.trim()?.lowercase() ?: return false
        if (h.isEmpty()) return false
        val p = h.split('.').mapNotNull { it.toIntOrNull() }
        // The digit check keeps names like "1.2.3.4.lan" out, since mapNotNull would still find
        // four numbers in them.
        if (p.size == 4 && h.all { it.isDigit() || it == '.' }) {
            // Covers 10/8, 192.168/16, 172.16–172.31 and the 169.254 link-local range.
            return p[0] == 10 || (p[0] == 192 && p[1] == 168) ||
                (p[0] == 172 && p[1] in 16..31) || (p[0] == 169 && p[1] == 254)
        }
        // Suffixes used only on local networks.
        return h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home.arpa")
    }
}
