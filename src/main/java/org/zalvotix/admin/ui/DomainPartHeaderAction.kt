/*
 * Shows a header refresh icon for the records part only; pressing it reloads the zone through the
 * hub and this name's DNS zone through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub

/** Header button of the records part: reads the records again. */
internal class DomainPartHeaderAction(
    private val part: String,
    private val hub: DomainsHub,
    private val controller: Controller,
    private val name: String,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Other parts get no button.
        if (part == "records") {
            val onRefresh = remember(hub, controller, name) {
                { hub.loadZone(); controller.dnsZone.load(name) }
            }
            // Busy reflects only the hub's zone load, not the controller's per-name busy flag.
            BusyIconButton(
                LpIcons.refresh,
                "Read the records again",
                hub.zoneBusy,
                onRefresh,
            )
        }
    }
}
