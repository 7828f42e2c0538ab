/*
 * Serializable record of an address, port and certificate hash, with empty defaults.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

@Serializable
data class VcActivated(
    val schema: Int = 1,
    val address: String = "",
    val port: Int = 0,
    val certSha256: String = "",
)
