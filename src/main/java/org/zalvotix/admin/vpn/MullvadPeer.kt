package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Everything the VPN service needs to bring up a Mullvad transport
 * tunnel.
 */
@Serializable
data class MullvadPeer(
    val publicKey: String,           // peer public key
    val endpoint: String,            // Mullvad relay endpoint
    val address4: String,            // assigned IPv4 inside the tunnel
    val address6: String? = null,    // assigned IPv6 (optional)
    val relay: String = "",          // relay name
    val dns: String = "10.64.0.1",   // Mullvad internal resolver
)
