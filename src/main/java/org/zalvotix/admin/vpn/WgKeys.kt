package org.zalvotix.admin.vpn

/**
 * A WireGuard keypair.
 */
class WgKeys(val privateKey: String, val publicKey: String)
