package org.zalvotix.admin.domains

/**
 * The changes planned for a domain.
 *
 * [canApply] is true only when there are no blockers and at least one change.
 */
class Plan(
    val domain: String,
    val changes: List<Change>,
    /** Things that stop the apply outright. Empty when the plan is clean. */
    val blockers: List<String>,
    /** Things that do not stop the apply but deserve a glance. */
    val warnings: List<String>,
    /** What already matches and needs no change. */
    val unchanged: List<String>,
    val basedOn: List<RRset>,
) {
    /**
     * Warnings never block; a plan with nothing to change cannot be applied even without blockers.
     */
    val canApply: Boolean get() = blockers.isEmpty() && changes.isNotEmpty()
}
