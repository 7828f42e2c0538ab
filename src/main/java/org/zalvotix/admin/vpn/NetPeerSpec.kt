package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** One [Peer] of a network, as a WireGuard config describes it. */
@Serializable
data class NetPeerSpec(
    val publicKey: String,
    val presharedKey: String? = null,
    /** host:port, or null for a peer that only connects in. */
    val endpoint: String? = null,
    val allowedIps: List<String> = emptyList(),
    /** PersistentKeepalive in seconds; 0 is off. */
    val keepalive: Int = 0,
)
