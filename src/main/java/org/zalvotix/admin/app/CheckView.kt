package org.zalvotix.admin.app

/** What the Checks card paints. */
class CheckView(
    val phase: MachinePhase,
    val result: MachineCheck? = null,
    val message: String = "",
    val installed: Boolean = false,
)
