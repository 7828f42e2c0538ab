package org.zalvotix.admin.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/**
 * What an open step shows: a link out, and the settings to enter where
 * it asks for them.
 */
class ConnectStepContent(
    private val step: ConnectStep,
    private val controller: Controller,
    private val clip: ClipboardManager,
) {

    @Composable
    operator fun invoke() {
        if (step.url != null) {
            ActionChip(step.urlLabel, LpIcons.external, { controller.openUrl(step.url, true) })
        }
        if (step.settings.isNotEmpty()) {
            // The gap is added only when a link sits above the settings, so a step with settings
            // alone starts without it.
            if (step.url != null) VSpace(8)
            InsetPanel { ConnectSettingsContent(step, clip, controller).invoke() }
        }
    }

}

/** A step's settings as copyable rows, with a gap only between rows. */
private class ConnectSettingsContent(
    private val step: ConnectStep,
    private val clip: ClipboardManager,
    private val controller: Controller,
) {
    @Composable
    operator fun invoke() {
        step.settings.forEachIndexed { idx, (name, value) ->
            Field(name, value) {
                clip.setText(AnnotatedString(value))
                controller.say("Copied.")
            }
            if (idx != step.settings.lastIndex) VSpace(10)
        }
    }
}
