/*
 * Serializable status of one tunnel; its handshake and traffic totals are recomputed from the peer
 * list on every read.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/* One live tunnel's status. */
@Serializable data class NetStat(
    val id: String, val up: Boolean = false, val error: String? = null,
    val found: String? = null, val since: Long = 0,
    val peers: List<PeerStat> = emptyList(), val addresses: List<String> = emptyList(),
    val connecting: Boolean = false, val features: List<String> = emptyList(),
    val daita: DaitaStat? = null,   // DAITA state, null when absent
) {
    /**
     * Takes the largest peer handshake, so peers at 5 and 9 give 9; no peers gives 0.
     */
    val handshake get() = peers.maxOfOrNull { it.handshake } ?: 0L
    /**
     * Totals across all peers; an empty list sums to zero.
     */
    val rx get() = peers.sumOf { it.rx }
    val tx get() = peers.sumOf { it.tx }
}
