package org.zalvotix.admin.app

/** The receipt of a tidy apply. */
class TidyDone(
    val pass: Boolean,
    val why: String?,
    val removed: Int,
    val after: Int,
    val freedBytes: Long,
)
