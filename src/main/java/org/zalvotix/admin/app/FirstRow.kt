package org.zalvotix.admin.app

/** One step as the checklist shows it: the mark, the title, and the status line. */
data class FirstRow(
    val step: FirstStep,
    val title: String,
    val line: String,
    val mark: FirstMark,
    /** An optional action offered on the row. */
    val action: String? = null,
)
