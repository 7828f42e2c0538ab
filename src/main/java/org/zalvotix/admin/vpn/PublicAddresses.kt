/*
 * Serializable value holding public v4 and v6 address lists, optional tunnelV6 and vpnAddress
 * strings, and domains.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class PublicAddresses(
    val v4: List<String> = emptyList(),
    val v6: List<String> = emptyList(),
    val tunnelV6: String? = null,
    val vpnAddress: String? = null,
    val domains: List<String> = emptyList(),
)
