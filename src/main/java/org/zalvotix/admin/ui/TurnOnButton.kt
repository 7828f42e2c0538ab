package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
public fun TurnOnButton(controller: Controller, server: Server, busy: String?, m: Modifier) {
  // Powers on directly without going through askOvh, and is disabled whenever busy is set.
  PillButton(
    "Turn on",
    LpIcons.power,
    { controller.ovh.powerOn(server) },
    m,
    PillStyle.POSITIVE,
    enabled = busy == null,
  )
}
