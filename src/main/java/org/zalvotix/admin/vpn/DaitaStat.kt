package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * DAITA counters for a tunnel; every field defaults to zero.
 */
@Serializable
data class DaitaStat(
    val machines: Int = 0,
    val decoyPackets: Long = 0,
    val decoyBytes: Long = 0,
    val decoyReceived: Long = 0,
    val delayed: Long = 0,
)
