package org.zalvotix.admin.app

/** A heading and the steps it holds. */
class GroupView(val title: String, val steps: List<StepView>) {
    /** Done rows in this group. */
    val done get() = steps.count { it.state == ProcState.DONE }
    /** The row being worked, the first one still to do. */
    val current get() = steps.firstOrNull { it.state != ProcState.DONE }
}
