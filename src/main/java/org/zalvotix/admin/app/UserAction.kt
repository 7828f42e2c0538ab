package org.zalvotix.admin.app

/**
 * One per-user action on a server.
 */
class UserAction(
    val serverId: String,
    val user: String,
    val kind: String,
    val fp: String? = null,
)
