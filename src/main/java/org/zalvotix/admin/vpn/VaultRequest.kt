/*
 * A serializable request payload in which every field has a default, so a sender fills in only the
 * fields it needs.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * When decoding, absent keys take these defaults; when encoding with encodeDefaults off, values
 * equal to their defaults are left out.
 */
@Serializable
data class VaultRequest(
    val v: Int = 1,
    val serverId: String = "",
    val task: String = "",
    val records: List<VaultRecord> = emptyList(),
    val ids: List<String> = emptyList(),
    val account: String = "",
    val site: String = "",
    val loginId: String = "",
    val username: String = "",
    val privateHosts: List<String> = emptyList(),
    val edition: EditionInfo? = null,
)
