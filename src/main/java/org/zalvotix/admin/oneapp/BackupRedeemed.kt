package org.zalvotix.admin.oneapp

/**
 * What a redeemed backup link returns: the source server, its VPN and SSH details and panels.
 */
class BackupRedeemed(
    val serverId: String,
    val serverName: String,
    val serverVersion: String?,
    val vpn: InviteVpn?,
    val ssh: RedeemedSsh?,
    val sshAddress: String?,
    val panels: List<String>,
)
