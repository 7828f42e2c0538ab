package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.RemoteServer

/** The server's name with its plan, place and country underneath. */
@Composable
public fun ColumnScope.ServerRow(server: Server, remote: RemoteServer?, controller: Controller) {
  // "plan · place · country", with missing and repeated parts left out.
  val plan =
    listOfNotNull(
        remote?.plan?.takeIf { it.isNotBlank() },
        remote?.place,
        controller.dnsWanted.ipOf(server)?.let { controller.netOwners.countryOf(it) },
      )
      .distinct()
      .joinToString(" · ")
      .takeIf { it.isNotBlank() }
  // plan is null rather than an empty string when no part is known, and distinct() stops a place
  // that equals the country from showing twice.
  IconRow(LpIcons.server, Lp.green, server.name, plan)
}
