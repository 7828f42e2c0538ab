package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Edition details carried in the hello; [v] is the format version. */
@Serializable
data class EditionInfo(
    val name: String = "",
    val packageId: String = "",
    val ask: Boolean = false,
    val v: Int = 1,
)
