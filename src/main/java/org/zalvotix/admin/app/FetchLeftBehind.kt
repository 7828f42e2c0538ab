package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.LeftBehind

/** Fetches the people left behind on the server. */
internal suspend fun PairHub.fetchLeftBehind(server: Server): AppResult<List<LeftBehind>> =
  onServer(server) { a, k, pin -> api.peopleLeft(a, k, pin) }
