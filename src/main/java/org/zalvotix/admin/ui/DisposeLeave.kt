package org.zalvotix.admin.ui

import androidx.compose.runtime.DisposableEffectResult

/** The effect result for [ServerToolScreen]: calls [leave] once the effect is disposed. */
class DisposeLeave(private val leave: () -> Unit) : DisposableEffectResult {
    /**
     * Each call to dispose runs leave again; nothing limits it to one run.
     */
    override fun dispose() = leave()
}
