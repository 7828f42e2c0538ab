package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server

@Composable
public fun TurnOnButton(controller: Controller, server: Server, busy: String?, m: Modifier) {
  // Powers on directly without going through askOvh, the way turnOnWay picks (the OVH API first), and is
  // disabled whenever busy is set.
  val panel = controller.hostingOf(server).panel
  PillButton(
    "Turn on",
    LpIcons.power,
    { controller.turnOnWay(server, panel)?.let { controller.turnOn(server, it, panel) } },
    m,
    PillStyle.POSITIVE,
    enabled = busy == null,
  )
}
