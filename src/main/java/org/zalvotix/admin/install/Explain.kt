/*
 * Holds what a step's explain shows: question, body, choices, and optional info and titles.
 */
package org.zalvotix.admin.install

data class Explain(
    val question: String,
    val body: String,
    val choices: List<StepChoice> = emptyList(),
    val info: String = "",
    val later: Boolean = false,
    val guide: String? = null,
    val infoTitle: String? = null,
    val doneTitle: String? = null,
)
