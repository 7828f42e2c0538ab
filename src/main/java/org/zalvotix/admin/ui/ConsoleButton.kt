/*
 * Renders a tonal Console pill; tapping it passes this server straight to the controller's console
 * action.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
public fun ConsoleButton(controller: Controller, server: Server, m: Modifier) {
  PillButton("Console", LpIcons.monitor, { controller.console(server) }, m, PillStyle.TONAL)
}
