/*
 * Holds install steps grouped by status, plus pending updates and manual checks, and derives an
 * attention count and an unfinished flag from them.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepStatus

class SetupSummary(
    val attention: List<Pair<InstallStep, StepStatus>>,
    val todo: List<Pair<InstallStep, StepStatus>>,
    val optional: List<Pair<InstallStep, StepStatus>>,
    val done: List<Pair<InstallStep, StepStatus>>,
    val updates: List<String>,
    // Manual checks that need attention; each one counts toward needAttention.
    val checks: List<String> = emptyList(),
    val checking: List<Pair<InstallStep, StepStatus>> = emptyList(),
    val couldnt: List<Pair<InstallStep, StepStatus>> = emptyList(),
) {
    /**
     * All pending updates together add one: two attention steps, three updates and one check give
     * 4.
     */
    val needAttention: Int
        get() = attention.size + (if (updates.isNotEmpty()) 1 else 0) + checks.size

    val unfinished: Boolean
        get() = needAttention > 0 || todo.isNotEmpty()
}
