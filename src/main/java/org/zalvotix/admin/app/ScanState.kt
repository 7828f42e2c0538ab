package org.zalvotix.admin.app

/**
 * State of one scan: its [phase] and a [message] to show with it.
 */
class ScanState(
    val phase: ScanPhase,
    val message: String = "",
)
