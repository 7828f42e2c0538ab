package org.zalvotix.admin.vpn

/**
 * Defaults describe a bare answer: no nets, resolver on, nothing blocking.
 */
class EngineAnswer(
    val ok: Boolean,
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    /** Another app holding the full tunnel, if any. */
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    val blockedBy: String? = null,
)
