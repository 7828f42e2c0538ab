/*
 * Defines a serializable server record in which a missing field takes its default on decoding,
 * except id.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class VaultServer(
    val id: String,
    val name: String = "",
    val address: String = "",
    val port: Int = 22,
    val hostKeys: List<String> = emptyList(),
    val onConnector: Boolean = false
)
