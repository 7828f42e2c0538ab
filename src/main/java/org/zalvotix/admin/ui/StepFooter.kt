package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx

/**
 * The foot of an installer step: "Skip for now" (where the engine allows it and this is not a
 * single page) beside the step's own main action [label], which runs [onNext]. [skipSolid] is set
 * where the step already stands done, so there is nothing left to skip.
 */
@Composable
fun StepFooter(
    c: Controller,
    step: InstallStep,
    x: StepCtx,
    label: String,
    icon: ImageVector = LpIcons.arrowRight,
    enabled: Boolean = true,
    busy: Boolean = false,
    skipSolid: Boolean = false,
    onNext: () -> Unit,
) {
    val canSkip = !skipSolid && !c.installer.single && Engine.canSkip(step, x)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StepFooterSkipButton(Modifier.weight(1f), canSkip, c, step, x, busy)
        StepFooterMainButton(Modifier.weight(1f), true, label, icon, onNext, enabled, busy)
    }
}
