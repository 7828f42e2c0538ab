package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply lacking any field still decodes; a missing ok reads as a
 * refused request.
 */
@Serializable
data class ControlReply(
    val ok: Boolean = false,
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    val blockedBy: String? = null,
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    // Defaults to false so a reply lacking the field reads as not granted.
    val permission: Boolean = false,
    val version: String? = null,
    val allowToken: String? = null,
    val v: Int = 1,
) {
    /** True when the request was refused with the "not-allowed" error. */
    val notAllowed: Boolean
        get() = !ok && error == "not-allowed"
}
