package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Status for én peer: offentlig nøgle, endpoint, `handshake` (0 = ingen), overførte bytes
 * `rx`/`tx` og `allowed` = de CIDR'er peeren må rute. Alle felter har defaults, så manglende
 * felter ikke giver fejl ved læsning. */
@Serializable data class PeerStat(
    val publicKey: String = "", val endpoint: String? = null, val handshake: Long = 0,
    val rx: Long = 0, val tx: Long = 0, val allowed: List<String> = emptyList(),
)
