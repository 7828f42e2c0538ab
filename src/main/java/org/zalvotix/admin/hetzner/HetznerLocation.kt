package org.zalvotix.admin.hetzner

/** A place Hetzner will put a server, as it names it. */
data class HetznerLocation(
    val name: String,
    val city: String,
    val country: String,
    val description: String,
)
