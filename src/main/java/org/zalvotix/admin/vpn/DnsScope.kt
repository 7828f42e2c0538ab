package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Which DNS questions the local resolver answers, and through which resolver.
 * Every field has a default, so any of them may be omitted when decoding.
 */
@Serializable
data class DnsScope(
    val resolver: String? = null,
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList(),
)
