package org.zalvotix.admin.app

/** The reply of `tidy match`. */
class TidyMatch(
    val matched: Boolean,
    val keep: String,
)
