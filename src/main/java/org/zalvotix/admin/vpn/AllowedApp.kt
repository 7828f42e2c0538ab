package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** One VPN-allowlist entry: [key] identifies the entry, [fingerprint] is the
 *  signing key's fingerprint, [name] its display/package name, [since] a
 *  timestamp in ms (0 when absent). */
@Serializable
data class AllowedApp(
    val key: String,
    val fingerprint: String,
    val name: String,
    val since: Long = 0L,
)
