package org.zalvotix.admin.install

/**
 * One option a step can take. The step fills in the label and what each
 * choice would do.
 */
data class StepChoice(
    val id: String,
    val label: String,
    val hint: String = "",
    // The option that is the point of the step, not the one that changes nothing.
    val default: Boolean = false,
    // Values this choice carries, stated by the step.
    val values: Map<String, String> = emptyMap(),
)
