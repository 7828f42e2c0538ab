package org.zalvotix.admin.app

/** The single state displayed for a step. */
enum class ProcState(val words: String) {
    /**
     * Reordering these changes their ordinals and the order of values().
     */
    DONE("Done"),
    RUNNING("Running"),
    WAITING("Waiting"),
    BY_HAND("By hand"),
    NEEDS_YOU("Needs you"),
    FAILED("Failed"),
}
