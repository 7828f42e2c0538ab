package org.zalvotix.admin.app

import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepStatus

/**
 * One row of the checklist: a step, its status, whether it was checked,
 * and when it was allowed through, if it was.
 */
class SafetyRow(
    val step: InstallStep,
    val status: StepStatus,
    val checked: Boolean,
    val allowedAt: Long?,
    /** Whether a step still to do counts as something to look at. */
    val counts: Boolean,
) {
    /**
     * Any allowedAt timestamp means allowed, whatever the status.
     */
    val allowed: Boolean get() = allowedAt != null

    /** It came back clean or was allowed through. */
    val passed: Boolean get() = allowed || (checked && status is StepStatus.Done)

    /** Checked, not allowed, and wrong, found, or still to do where it counts. */
    val toLookAt: Boolean
        get() = checked && !allowed &&
            (status is StepStatus.Wrong || status is StepStatus.Found ||
                (status is StepStatus.ToDo && counts))

    /**
     * Smart casts work because status is a val. Only Wrong and Found carry finding text.
     */
    val finding: String? get() = when (status) {
        is StepStatus.Wrong -> status.what
        is StepStatus.Found -> status.what
        else -> null
    }
}
