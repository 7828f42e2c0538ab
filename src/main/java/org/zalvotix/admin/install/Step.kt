package org.zalvotix.admin.install

/**
 * What every step shares. A step says what it finds through [look];
 * [detect] adds whether it was skipped.
 */
sealed class Step : InstallStep {
    /** What the step finds, knowing nothing about what was chosen. */
    abstract fun look(x: StepCtx): StepStatus

    /** A step is required unless it says otherwise. */
    override fun optional(x: StepCtx): Boolean = false

    /**
     * An optional step still to do, or one found already in place, reads as
     * skipped once the user skipped it.
     */
    override fun detect(x: StepCtx): StepStatus {
        val status = look(x)
        val skippable = (status is StepStatus.ToDo && optional(x)) || status is StepStatus.Found
        return if (skippable && x.skipped(id)) StepStatus.Skipped else status
    }
}
