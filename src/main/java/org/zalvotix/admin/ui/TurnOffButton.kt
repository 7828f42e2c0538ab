/*
 * Renders the danger-styled pill labelled with an ellipsis, whose tap calls askOvh with this
 * server and QuickKind.OVH_OFF; any non-null busy value disables it.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.model.Server

@Composable
public fun TurnOffButton(controller: Controller, server: Server, busy: String?, m: Modifier) {
  PillButton(
    "Turn off\u2026",
    LpIcons.power,
    { controller.askOvh(server, QuickKind.OVH_OFF) },
    m,
    PillStyle.DANGER,
    enabled = busy == null,
  )
}
