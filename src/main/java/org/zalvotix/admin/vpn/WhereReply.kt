package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * What the ZalvoTix server answers to "where is this reachable from right
 * now". known = the server recognizes the device.
 */
@Serializable
data class WhereReply(
    val known: Boolean = false,
    val name: String = "",
    val addresses: List<String> = emptyList(),
    val vaultUrl: String = "",
    val ways: List<WhereWay> = emptyList(),
)
