package org.zalvotix.admin.oneapp

// The VPN half of a personalized invite. `pending` = the server hasn't enabled this person's VPN
// yet; per-person config (perPerson) carries the essentials the client needs to bring its own
// tunnel up.
class InviteVpn(
    val pending: Boolean,
    val perPerson: Boolean,
    val deviceName: String,
    val address: String?,           // Interface.Address
    val dns: String?,               // Interface.DNS
    val serverPublicKey: String?,   // Peer.PublicKey
    val endpoint: String?,          // the server's public endpoint
    val lanEndpoint: String?,       // the server's LAN endpoint
    val allowedIps: String?,        // Peer.AllowedIPs
    val keepalive: Int,
    // `admin` = the person is the operator itself; `failed` = why adding the VPN client couldn't run.
    val admin: Boolean = false,
    val failed: String? = null,
    // An app-level error returned when adding the VPN client.
    val error: String? = null,
    // The operator's own client AllowedIPs, and whether its routes were flagged as a loop.
    val allowedOwn: List<String> = emptyList(),
    val ownRouteLoops: Boolean = false
)
