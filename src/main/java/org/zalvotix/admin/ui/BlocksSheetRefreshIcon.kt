/*
 * Shows the sheet's refresh icon, which spins only while the hub's busy map holds true for this
 * server's id; a missing entry counts as not busy.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

@Composable
private fun BlocksSheetRefreshIcon(hub: BlocksHub, server: Server) {
    Icon(
        LpIcons.refresh, "Look again",
        Modifier.spin(hub.busy[server.id] == true),
        tint = Lp.cyan
    )
}
