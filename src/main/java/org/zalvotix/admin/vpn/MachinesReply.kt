/*
 * Serializable reply with an integer status and text body; missing fields default to zero and
 * empty.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class MachinesReply(
    val status: Int = 0,
    val body: String = "",
)
