package org.zalvotix.admin.install

/**
 * One install job: its own detection, its own doing, its own check.
 */
interface InstallStep {
    val id: String
    val title: String

    /** The job's title for what was found; [title] by default. */
    fun titleFor(x: StepCtx, st: StepStatus): String = title

    /** Whether the job may be skipped. */
    fun optional(x: StepCtx): Boolean
    /** A note for when this job is skipped; null when there is nothing
     *  to add. */
    fun skipNote(x: StepCtx): String? = null

    /** Whether the job counts as an open one; by default every job that
     *  isn't optional does. */
    fun counts(x: StepCtx): Boolean = !optional(x)

    /** Whether this job applies at all. */
    fun applies(x: StepCtx): Boolean
    fun detect(x: StepCtx): StepStatus

    /** What the job says about itself. */
    fun explain(x: StepCtx): Explain

    /**
     * Make the job true. [progress] carries what the job is doing
     * right now.
     */
    suspend fun act(
        x: StepCtx,
        choice: StepChoice,
        progress: (String) -> Unit = {},
    ): ActResult

    /**
     * Checks after act whether the job took hold, giving a pass flag and a message to show.
     */
    suspend fun verify(x: StepCtx): Verified

    /** The step's own next move for this state; null when there is
     *  nothing to do in-app. */
    fun autoFix(x: StepCtx, st: StepStatus): StepChoice? = null

    /** Plain commands the user runs themselves; empty by default. */
    fun manual(x: StepCtx): List<String> = emptyList()
}
