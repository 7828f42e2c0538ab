/*
 * Serializable record of an optional hop, two flags, obfs entries and a gateway; every field has a
 * default, so absent keys still decode.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetMullvad(
    val entry: NetHop? = null,
    val pq: Boolean = false,
    val daita: Boolean = false,
    val obfs: NetObfs? = null,
    val auto: List<NetObfs> = emptyList(),
    val gateway: String? = null,
)
