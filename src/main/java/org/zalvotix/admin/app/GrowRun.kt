package org.zalvotix.admin.app

/** The steps of a disk grow and, once finished, its result or failure. */
class GrowRun(
    val steps: List<GrowStep>,
    val finished: Boolean = false,
    val result: DiskGrowResult? = null,
    val failure: String? = null,
) {
    /**
     * Shows the working step, else the last done one, else "Starting" before any step moves.
     */
    val current: String
        get() = steps.firstOrNull { it.state == GrowStepState.WORKING }?.label
            ?: steps.lastOrNull { it.state == GrowStepState.DONE }?.label
            ?: "Starting"
    /**
     * An unfinished run is never ok, even with no failure.
     */
    val ok get() = finished && failure == null
}
