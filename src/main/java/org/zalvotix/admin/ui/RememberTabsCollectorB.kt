/*
 * Collects SavedTabs emissions, calling the controller's rememberTabs on each one.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.flow.FlowCollector

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SavedTabs

class RememberTabsCollectorB(private val c: Controller) : FlowCollector<SavedTabs> {
    override suspend fun emit(value: SavedTabs) {
        // The emitted value itself goes unused here.
        c.rememberTabs()
    }
}
