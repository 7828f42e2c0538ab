package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode

// Lets the user choose the mode of the given install step.
@Composable
fun ModePicker(x: StepCtx, stepId: String) {
    // The callback is remembered per step context and id, so the picker gets the same lambda
    // across recompositions until either changes.
    OptionPicker(
        "Who fixes this",
        modeOptions,
        x.mode(stepId),
        remember(x, stepId) { { mode: StepMode -> x.setMode(stepId, mode) } }
    )
}

/**
 * The exhaustive when will not compile until a new StepMode gets an icon here.
 */
fun modeIcon(m: StepMode): ImageVector = when (m) {
    StepMode.AUTO -> LpIcons.bolt
    StepMode.CHECK -> LpIcons.search
    StepMode.MANUAL -> LpIcons.notes
}

// Built anew on every read.
val modeOptions: List<PickOption<StepMode>>
    get() = StepMode.values().map {
        // Options follow StepMode declaration order.
        PickOption(it, it.title, modeIcon(it), it.hint)
    }
