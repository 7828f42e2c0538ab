/*
 * Serializable record pairing an integer day with its up and total counts.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class UptimeDay(
    val day: Int,
    val up: Int,
    val total: Int,
)
