package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/** Runs Stalwart's show-DNS command on the server. */
suspend fun DomainsHub.fetchDkimRecord(server: Server): Pair<RunResult?, String?> =
    c.loginRun(server, Commands.stalwartShowDns(), null, 100_000)
