package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Request frame sent over the vault link. Every field has a default, so an absent
 * key decodes to its default and a default value is left out when encoding.
 */
@Serializable
data class VaultLinkRequest(
    val serverId: String = "",
    val v: Int = 1,
    val action: String = "",
    val signup: String = "",
    val publicKey: String = "",
    val app: String = "",
    val standbyId: String = "",
    val keyring: String = "",
    val find: String = "",
    val emails: List<String> = emptyList(),
    val method: String = "",
    val path: String = "",
    val body: String = "",
    val text: String = "",
    val replaces: String = "",
)
