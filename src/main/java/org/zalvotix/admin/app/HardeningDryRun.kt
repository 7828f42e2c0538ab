package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * Runs the ssh-hardening step as a dry run with JSON output and returns the
 * script result together with its output text.
 */
suspend fun hardeningDryRun(hub: AdoptHub, server: Server): Pair<RunResult?, String?> =
    hub.runScript(
        server,
        listOf("--step", "ssh-hardening", "--dry-run", "--json"),
    )
