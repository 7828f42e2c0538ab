package org.zalvotix.admin.safety

/**
 * For one company, what deletion would lose, kept apart from what carries over.
 */
class Outcome(
    val company: String,
    /** would genuinely be lost if the company were deleted */
    val lose: List<String>,
    /** something is there but is carried over unchanged */
    val keep: List<String>,
    /** every sentence the page will print, in the same order */
    val sentences: List<String>,
)
