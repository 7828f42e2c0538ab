package org.zalvotix.admin.app

/** The host-level rundown: per-problem verdicts and the outbound-mail check. */
class MoveHostCheck(
    val known: Boolean,
    val problems: List<AppVerdict>,
    val mail: HostMail?,
) {
    /**
     * A missing mail check never counts as a problem.
     */
    val mailProblem get() = mail?.let { listOf(it.outbound.look, it.ptr.look, it.lists.look).any { l -> l == HostLook.PROBLEM } } ?: false
    /**
     * An unknown host is never clean, even with no problems listed.
     */
    val clean get() = known && problems.isEmpty() && !mailProblem
}
