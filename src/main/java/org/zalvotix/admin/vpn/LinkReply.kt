/*
 * Holds one serializable reply: success flag, error text, server list, status flags and network
 * and location details.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode as false, null, empty or 1.
 */
@Serializable
data class LinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val servers: List<LinkServer> = emptyList(),
    val locked: Boolean = false,
    val pending: Boolean = false,
    val title: String? = null,
    val net: NetSpec? = null,
    val v: Int = 1,
    val where: WhereReply? = null,
)
