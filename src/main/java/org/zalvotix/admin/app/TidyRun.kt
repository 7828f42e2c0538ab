package org.zalvotix.admin.app

/** A tidy in flight: the ordered steps, each with its wait/working/done/failed
 *  state, plus the result once finished. */
class TidyRun(
    val steps: List<Pair<String, TidyStepState>>,
    val finished: Boolean = false,
    val freed: Long = 0,
    val kept: String = "",
    val failure: String? = null,
) {
    /** The working step, else the last done one, else "Starting". */
    val current: String
        get() = steps.firstOrNull { it.second == TidyStepState.WORKING }?.first
            ?: steps.lastOrNull { it.second == TidyStepState.DONE }?.first ?: "Starting"
}
