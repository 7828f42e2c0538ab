package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshotFlow

import org.zalvotix.admin.app.Controller

/** Listens for state changes and automatically remembers them. */
suspend fun Controller.collectSavedTabsB() {
    // snapshotFlow emits the current value first, then only unequal values, so remembering starts
    // immediately; collect suspends until cancelled.
    snapshotFlow { savedTabs() }.collect(RememberTabsCollectorB(this))
}
