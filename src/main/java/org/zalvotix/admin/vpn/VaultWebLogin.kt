package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * A saved web login as shown to the phone. [id] is the vault item id, [hasCode] hints that the page
 * also wants a one-time code, and [username] and [password] default to empty when not filled in.
 */
@Serializable
data class VaultWebLogin(
    val id: String,
    val name: String = "",
    val username: String = "",
    val password: String = "",
    val hasCode: Boolean = false,
)
