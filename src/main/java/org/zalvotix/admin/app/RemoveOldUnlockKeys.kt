package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * Removes the unlock key with fingerprint [fp] via the unlock-key-remove step.
 */
suspend fun removeOldUnlockKeys(hub: AdoptHub, server: Server, fp: String): Pair<RunResult?, String?> =
    hub.runScript(
        server,
        listOf("--step", "unlock-key-remove", "--fp", fp, "--json"),
    )
