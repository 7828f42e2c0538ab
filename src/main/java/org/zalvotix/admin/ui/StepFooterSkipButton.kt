package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx

/** The step's skip button, shown only when [canSkip] is set. It hands
 *  the step to [skipStep]. */
@Composable
fun StepFooterSkipButton(
    m: Modifier,
    canSkip: Boolean,
    controller: Controller,
    step: InstallStep,
    ctx: StepCtx,
    busy: Boolean,
) {
    if (canSkip) {
        // Enabled only when not busy, so a skip can't be started while the step is already
        // working.
        PillButton(
            "Skip for now",
            LpIcons.skip,
            { skipStep(controller, step, ctx) },
            m,
            PillStyle.OUTLINED,
            enabled = !busy,
        )
    }
}
