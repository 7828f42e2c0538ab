package org.zalvotix.admin.app

/** A process's steps in their groups; the current step is the first one not yet done. */
class ProcessView(val groups: List<GroupView>, val paused: Boolean) {
    val all: List<StepView> get() = groups.flatMap { it.steps }
    val total: Int get() = all.size
    val current: StepView? get() = all.firstOrNull { it.state != ProcState.DONE }
    /**
     * When every step is done there is no current step, so the position equals the total, e.g. 5
     * of 5.
     */
    val position: Int get() = current?.number ?: total
}
