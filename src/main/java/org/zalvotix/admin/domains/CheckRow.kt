package org.zalvotix.admin.domains

/** One checked item: what was expected, against what was found. */
class CheckRow(
    val label: String,
    val expected: String,
    val state: CheckState,
    val found: String,
)
