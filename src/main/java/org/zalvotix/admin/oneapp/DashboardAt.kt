package org.zalvotix.admin.oneapp

import org.zalvotix.admin.model.Server

/**
 * A dashboard tile bound to the server it lives on.
 */
class DashboardAt(val server: Server, val dash: DashboardLink) {
  /**
   * Recomputed on every read from the server id and the dashboard id.
   */
  val key: String get() = Dashboards.key(server.id, dash.id)
}
