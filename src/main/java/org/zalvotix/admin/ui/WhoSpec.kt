package org.zalvotix.admin.ui

import org.zalvotix.admin.install.StepMode

/**
 * The "Who's going to do this?" question as state: the current mode and
 * what to do when one is picked.
 */
internal class WhoSpec(
    val mode: StepMode,
    val onPick: (StepMode) -> Unit,
    // whether the automatic choice is offered
    val autoAvailable: Boolean = true,
)
