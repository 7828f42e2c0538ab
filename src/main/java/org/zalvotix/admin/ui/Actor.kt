package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx

/** Runs a wizard step's action with the bookkeeping every caller
 * needs: a busy flag (so a double-tap can't double-fire), the error,
 * and the live progress line from an action that reports one. */
class Actor(private val c: Controller) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var progress by mutableStateOf("")

    fun run(
        step: InstallStep,
        x: StepCtx,
        choice: StepChoice,
        onOk: (ActResult.Ok) -> Unit = {},
    ) {
        // Checked and set before the launch, so a second tap arriving before the coroutine starts
        // is still dropped.
        if (busy) return
        // Clears the last run's error and progress line so they don't linger into this one.
        busy = true; error = null; progress = ""
        c.scope.launch {
            try {
                // The action's progress reports go straight to the live line.
                when (val r = step.act(x, choice) { progress = it }) {
                    is ActResult.Ok -> onOk(r)
                    is ActResult.Failed -> { error = r.message }
                    is ActResult.NeedsKeeper -> { c.installer.needKeeper(step.id) }
                }
            } finally {
                // In finally so a throw or cancellation still unlocks the step. Without it, the
                // step would stay busy for good.
                busy = false
            }
        }
    }
}
