package org.zalvotix.admin.app

/** One Hetzner Storage Box in the account. */
class HzBox(
    val id: String,
    val name: String,
)
