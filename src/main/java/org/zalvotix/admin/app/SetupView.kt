package org.zalvotix.admin.app

/**
 * A server's setup checklist, as [ServerSetup.view] builds it: every step, and whether
 * the answer is known yet (false while the server has not said).
 */
class SetupView(val steps: List<SetupStep>, val known: Boolean) {
    /** The steps still to do: neither done nor skipped. */
    val open: List<SetupStep> get() = steps.filter { it.state == StepState.OPEN }

    /** How many steps are still to do. */
    val left: Int get() = open.size
}
