/*
 * Serializable peer record; input may omit platform and admin, which then take their declared
 * defaults.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class VpnPeer(
    val name: String,
    val address: String,
    val publicKey: String,
    val platform: String = "",
    val admin: Boolean = false,
)
