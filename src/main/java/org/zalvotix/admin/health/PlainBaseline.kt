package org.zalvotix.admin.health

import kotlinx.serialization.Serializable

/** Baseline of keys and ports, saved at [savedAt]. */
@Serializable
data class PlainBaseline(val savedAt: Long = 0, val keys: List<String> = emptyList(), val ports: List<String> = emptyList())
