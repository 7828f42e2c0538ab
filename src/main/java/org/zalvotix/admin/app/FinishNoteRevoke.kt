package org.zalvotix.admin.app

import org.zalvotix.admin.model.PendingCleanup
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Asks [server] to revoke the device of [cleanup]; null when the attempt threw. */
internal suspend fun ServerRemovalHub.finishNoteRevoke(server: Server, cleanup: PendingCleanup): AppResult<Unit>? =
    runCatching {
        // runCatching turns any throw from the pairing call into null, so callers can tell it
        // apart from a failed AppResult.
        c.pair.onServerPublic(server) { a, k, pin ->
            c.pair.api.revokeDevice(a, k, cleanup.deviceId, pin)
        }
    }.getOrNull()
