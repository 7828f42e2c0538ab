package org.zalvotix.admin.app

/** A tidy plan: of [copies], [after] remain, and [removes] is the surplus
 *  beyond that, never below zero. */
class TidyPlan(
    val copies: Int,
    val after: Int,
    freesBytes: Long,
    val keptFrom: Long,
    val estimate: Boolean,
) {
    /**
     * Never negative: with 5 copies and 7 after, removes is 0, not -2.
     */
    val removes: Int get() = (copies - after).coerceAtLeast(0)
    val freesBytes: Long = freesBytes
}
