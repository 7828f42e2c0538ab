package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The per-server overlay-peer blob.
 */
@Serializable
data class DevicePeer(
    val serverId: String,
    val remoteName: String,
    val address: String,
    val serverPublicKey: String,
    val endpoint: String? = null,
    val lanEndpoint: String? = null,
    val allowedIps: String,
    val keepalive: Int = 25,
    val mtu: Int? = null,
    val via: String = "ssh",
    val card: String? = null,
    val newKey: Boolean = false,
    val allowedOwn: List<String> = emptyList(),
)
