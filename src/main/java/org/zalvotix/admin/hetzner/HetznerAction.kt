package org.zalvotix.admin.hetzner

/** A Hetzner action and its state. */
data class HetznerAction(
    val id: Long,
    val status: String,
    val error: String?,
)
