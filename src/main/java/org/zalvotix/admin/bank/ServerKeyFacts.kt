/*
 * Serializable record of a required timestamp-like Long plus maps, lists, nullable flags and a
 * count, each defaulting to empty, null or zero.
 */
package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

/**
 * Decoding only fails for a missing at, since every other property has a default.
 */
@Serializable
data class ServerKeyFacts(
    val at: Long,
    val keys: Map<String, List<String>> = emptyMap(),
    val permitRoot: String? = null,
    val passwordAuth: Boolean? = null,
    val handshakes: Map<String, Long> = emptyMap(),
    val entries: List<KeyEntry> = emptyList(),
    val repeatedLines: Int = 0,
)
