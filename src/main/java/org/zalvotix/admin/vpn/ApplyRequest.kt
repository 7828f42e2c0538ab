/*
 * Serializable request payload in which every field has a default, so a decoded message may omit
 * any of them.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class ApplyRequest(
    val v: Int = 1,
    val nets: List<NetSpec> = emptyList(),
    val upstream: List<String> = emptyList(),
    val info: Map<String, NetInfo> = emptyMap(),
    val on: List<String> = emptyList(),
    val edition: EditionInfo? = null,
)
