package org.zalvotix.admin.oneapp

/** Config values of a newly made VPN device. */
class VpnMade(
    val name: String,
    val address: String,
    val serverPublicKey: String,
    val endpoint: String?,
    val lanEndpoint: String?,
    val allowedIps: String,
    val keepalive: Int,
    val pending: Boolean,
)
