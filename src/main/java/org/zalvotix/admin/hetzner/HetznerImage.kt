package org.zalvotix.admin.hetzner

/** An OS image. */
data class HetznerImage(
    val id: Long,
    val name: String,
    val osVersion: String?,
)
