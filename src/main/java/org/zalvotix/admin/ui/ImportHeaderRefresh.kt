package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.OvhHub

/** Header action of the import screen: a refresh button that calls
 *  [OvhHub.loadRemote]. */
internal class ImportHeaderRefresh(private val hub: OvhHub) {
    @Composable
    operator fun invoke(header: RowScope) {
        // Each tap starts a new remote load; this button does not debounce taps.
        RefreshButton("Refresh", onClick = { hub.loadRemote() })
    }
}
