/*
 * Renders the primary-styled Restart pill, whose tap calls askOvh with this server and
 * QuickKind.OVH_RESTART; it is disabled whenever busy holds any non-null value.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.model.Server

@Composable
public fun RestartButton(controller: Controller, server: Server, busy: String?, m: Modifier) {
  PillButton(
    "Restart",
    LpIcons.refresh,
    { controller.askOvh(server, QuickKind.OVH_RESTART) },
    m,
    PillStyle.PRIMARY,
    enabled = busy == null,
  )
}
