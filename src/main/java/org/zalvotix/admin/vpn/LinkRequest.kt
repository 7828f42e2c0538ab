/*
 * Defines the serializable link request that LinkWire encodes and parses.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so JSON missing either still decodes.
 */
@Serializable
data class LinkRequest(
    val serverId: String = "",
    val v: Int = 1,
)
