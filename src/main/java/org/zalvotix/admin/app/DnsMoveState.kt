package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

/** The permanent-domain move state for one domain. */
data class DnsMoveState(
    val domain: String,
    val hostId: String,
    val phase: MovePhase,
    /** What to show the operator right now — plain language, already explaining next steps. */
    val message: String,
    val nameservers: List<String> = emptyList(),
    /** The registrar's DNS page for this domain, when it gave one. */
    val link: String? = null,
    val checkedAt: Long = 0,
    val checks: Int = 0,
    /** The zone as it was found at the old provider — shown so the move is verifiable. */
    val records: List<RRset> = emptyList(),
    /** The old provider's name, for the copy. */
    val copyFrom: String? = null,
    /** Whether a registrar connection can make the nameserver change. */
    val registrarCan: Boolean = false,
    val registrarDone: Boolean = false,
    val registrarMessage: String = "",
    /** "Make the world able to find it" — the one-tap step. False = not done yet on this box. */
    val toDefault: Boolean = false,
    /** What the card shows as an activity. Empty when nothing is in flight. */
    val busy: String = "",
    /** The box already has its zone file. */
    val zoneReady: Boolean = false,
    /** The domain still has to be named before any further step. */
    val needsDomain: Boolean = false,
    /** What the server last said. */
    val said: String = "",
)
