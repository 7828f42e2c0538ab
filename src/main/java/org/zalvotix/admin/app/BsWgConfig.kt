package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.Cidr

/** A WireGuard config. [toString] leaves the keys out. */
class BsWgConfig(
    val privateKey: String,
    val address: String,
    val serverKey: String,
    val endpoint: String,
    val allowed: String,
    val keepalive: Int
) {
    /** the first host address in [allowed], or empty when it doesn't parse */
    val serverAddress: String
        get() = Cidr.parse(allowed)?.let { c ->
            val n = c.base + 1
            "${(n shr 24) and 0xFF}.${(n shr 16) and 0xFF}.${(n shr 8) and 0xFF}.${n and 0xFF}"
        }.orEmpty()

    val ownAddress: String get() = address.substringBefore('/')

    /**
     * Leaves out privateKey and serverKey.
     */
    override fun toString() = "BsWgConfig(address=$address, endpoint=$endpoint, allowed=$allowed)"

}
