package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * Runs the dropbear step, handing the public key [pub] to the script.
 */
suspend fun dropbearKeyStep(hub: AdoptHub, server: Server, pub: String): Pair<RunResult?, String?> =
    hub.runScript(
        server,
        listOf("--step", "dropbear", "--json"),
        pub,
    )
