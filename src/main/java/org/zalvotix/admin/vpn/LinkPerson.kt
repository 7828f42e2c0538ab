package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/* ── Data models (shared) ── */

@Serializable
data class LinkPerson(
    val email: String = "",
    val name: String = "",
)
