/*
 * Shows a header refresh icon that re-reads live state and the zone through the hub, then reloads
 * this name's DNS zone.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub

/** Re-check button in the page header. */
internal class DomainHeaderAction(
    private val hub: DomainsHub,
    private val controller: Controller,
    private val name: String,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Rebuilt only when hub, controller or name changes.
        val onRefresh = remember(hub, controller, name) {
            { hub.refreshLive(true); hub.loadZone(); controller.dnsZone.load(name) }
        }
        // Busy while either load runs; a missing busy entry for name counts as idle.
        BusyIconButton(
            LpIcons.refresh,
            "Check again",
            hub.zoneBusy || controller.dnsZone.busy[name] == true,
            onRefresh,
        )
    }
}
