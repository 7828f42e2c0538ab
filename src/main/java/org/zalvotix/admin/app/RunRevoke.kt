package org.zalvotix.admin.app

import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Asks [server] to revoke the device of [paired]; null when the attempt threw. */
internal suspend fun ServerRemovalHub.runRevoke(server: Server, paired: Paired): AppResult<Unit>? =
    runCatching {
        // Same call as finishNoteRevoke, but the device id comes from the pairing rather than from
        // a written-down cleanup.
        c.pair.onServerPublic(server) { a, k, pin ->
            c.pair.api.revokeDevice(a, k, paired.deviceId, pin)
        }
    }.getOrNull()
