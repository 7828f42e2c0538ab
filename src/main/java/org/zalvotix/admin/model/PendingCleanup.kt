/*
 * Serializable record pairing a Server with a device id and a since value.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingCleanup(
    val server: Server,
    val deviceId: String,
    val since: Long = 0L,
)
