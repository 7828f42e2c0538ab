package org.zalvotix.admin.app

/**
 * A step given only id, title, detail and state has no actions, is skippable, is not risky and
 * runs no work of its own.
 */
class SetupStep(
    val id: String,
    val title: String,
    val detail: String,
    val state: StepState,
    val actions: List<CheckAction> = emptyList(),
    /** Whether the user can move past this step without finishing it. */
    val canSkip: Boolean = true,
    /** Whether this step needs extra care. */
    val risky: Boolean = false,
    /** When set, this step does its own work instead of waiting on the user alone. */
    val auto: (suspend () -> String?)? = null,
)
