/*
 * Serializable record pairing a URL with a pin, which defaults when input omits it.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class WhereWay(
    val url: String,
    val pin: String = "",
)
