package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Serializable description of a network: its keys, addresses, peers and the
 * optional settings that go with them.
 */
@Serializable
data class NetSpec(
    val id: String,
    val privateKey: String,
    val addresses: List<String>,
    val peers: List<NetPeerSpec>,
    val mtu: Int? = null,
    val dns: NetDnsSpec? = null,
    val fullTunnel: Boolean = false,
    val mullvad: NetMullvad? = null,
    val carries: NetCarries? = null,
    val name: String? = null,
    val serverId: String? = null,
)
