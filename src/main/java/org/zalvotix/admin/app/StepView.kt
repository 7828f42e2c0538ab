/*
 * Holds one MoveStep with its ProcState, StepMode, line text and number, all read-only.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepMode

class StepView(
    val step: MoveStep,
    val state: ProcState,
    val mode: StepMode,
    val line: String,
    val number: Int,
)
