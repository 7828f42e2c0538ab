/*
 * Serializable state holding lastSent and per-key counts; missing fields decode as zero and an
 * empty map.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyState(
    val lastSent: Long = 0L,
    val counts: Map<String, Int> = emptyMap(),
)
