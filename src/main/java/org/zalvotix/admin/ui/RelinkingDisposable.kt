package org.zalvotix.admin.ui

import androidx.compose.runtime.DisposableEffectResult
import org.zalvotix.admin.app.OvhHub

/** Clears [OvhHub.relinking] when the effect leaves the composition. */
class RelinkingDisposable(private val hub: OvhHub) : DisposableEffectResult {
    override fun dispose() {
        // Runs on every disposal, so the flag is reset however the screen is left.
        hub.relinking = false
    }
}
