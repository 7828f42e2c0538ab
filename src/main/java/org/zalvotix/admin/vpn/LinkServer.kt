package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * A server entry offered for linking, with whether it is already on the VPN
 * and whether it can be added.
 */
@Serializable
data class LinkServer(
    val id: String,
    val name: String,
    val icon: String = "server",
    val onVpn: Boolean = false,
    // Whether the add action is offered for this server.
    val canAdd: Boolean = false,
    // The id to send when adding.
    val serverId: String? = null,
)
