package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/* ── Data models ── */

@Serializable
data class KeyringReply(
    val kept: Boolean = false,
    val text: String? = null,
    val hash: String? = null,
    val at: String? = null,
    val conflict: Boolean = false,
)
