package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as no resolver override.
 */
@Serializable
data class NetDnsSpec(
    /** DNS resolvers to use. Empty = no resolver override. */
    val servers: List<String> = emptyList(),
    /** Selective mode only: domains routed via these resolvers. */
    val domains: List<String> = emptyList(),
    /** True = all DNS over the tunnel; false = split DNS (selective). */
    val all: Boolean = false,
)
