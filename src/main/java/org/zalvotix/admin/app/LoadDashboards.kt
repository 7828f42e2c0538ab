package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Dashboards

/**
 * Just the dashboard names for a paired server, keeping a good set if the fetch fails.
 * Cheaper than the full load.
 */
internal suspend fun PairHub.loadDashboards(server: Server) {
  // A failed fetch returns early, so the previous dashboard set stays.
  val raw = onServer(server) { a, k, pin -> api.appList(a, k, pin) }.okOrNull ?: return
  // A server with no pairing record counts as a non-member.
  val home = Dashboards.forMember(raw, server.paired?.isMember == true)
  keepDashboards(server, home.dashboards)
}
