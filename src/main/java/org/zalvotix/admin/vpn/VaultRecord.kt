package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * One record handed to LibreVault in a [VaultRequest]: what it is ("password", "login",
 * "totp", "company" ...), its value, and the id it is kept under, if any.
 */
@Serializable
data class VaultRecord(
    val kind: String,
    val value: String,
    val id: String? = null,
)
