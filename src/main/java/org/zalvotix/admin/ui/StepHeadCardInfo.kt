package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.install.Explain
import org.zalvotix.admin.install.InstallStep

/** The step's info sheet — shown only when [info] isn't blank. */
@Composable
internal fun StepHeadCardInfo(info: String, ex: Explain, step: InstallStep) {
    if (info.isNotBlank()) {
        // The title falls back to the step's own title when ex.infoTitle is null.
        InfoButton((ex.infoTitle ?: step.title), info, guide = ex.guide)
    }
}
