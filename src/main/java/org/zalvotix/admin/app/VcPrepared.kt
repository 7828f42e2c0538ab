package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/** The phone's half of an invite: its [publicKey] and who it is [from]. */
@Serializable
data class VcPrepared(
    val schema: Int = 1,
    val publicKey: String = "",
    val from: String = "",
)
