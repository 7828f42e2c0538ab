package org.zalvotix.admin.health

import org.zalvotix.admin.vpn.Cidr

/**
 * Tells whether a block target is the operator's own device or network.
 */
object BlockGuard {

    /**
     * Entries that fail to parse are dropped by mapNotNull.
     */
    private val PRIVATE = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16")
        .mapNotNull { Cidr.parse(it) }

    /**
     * Why [address] looks like the operator, or null when it does not.
     *
     * [thisDevice] is the address this device connects from; [known] are the
     * addresses of your devices; [ranges] are this server's own networks. A
     * `null` answer means "no signal", never "safe".
     */
    fun looksLikeYou(
        address: String,
        thisDevice: String?,
        known: Collection<String>,
        ranges: Collection<String>,
    ): String? {
        val a = address.trim()
        // Device and known-device checks run first, so their more specific reason wins over the
        // range reasons.
        if (thisDevice != null && covers(a, thisDevice))
            return "It is the address this device connects from."
        if (known.any { covers(a, it) }) return "It is one of your devices."

        // Only an address that parses as an IP or CIDR reaches the range checks; anything else
        // returns null.
        val cidr = Cidr.parse(a) ?: return null
        // A range that fails to parse counts as no overlap.
        if (ranges.any { Cidr.parse(it)?.overlaps(cidr) == true })
            return "It is inside this server's own network."
        if (PRIVATE.any { it.overlaps(cidr) })
            return "It is on a home, office or VPN network."
        return null
    }

    /** True when one side of `block`/`ip` covers the other, or both are equal. */
    private fun covers(block: String, ip: String): Boolean =
        Blocks.covers(block, ip) || Blocks.covers(ip, block) || block.equals(ip, ignoreCase = true)
}
