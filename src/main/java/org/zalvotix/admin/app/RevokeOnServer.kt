package org.zalvotix.admin.app

import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Asks the server to revoke the paired device; null when the call throws. */
internal suspend fun unpairRevoke(hub: PairHub, server: Server, paired: Paired): AppResult<Unit>? =
    runCatching { hub.onServer(server) { a, k, pin -> hub.api.revokeDevice(a, k, paired.deviceId, pin) } }.getOrNull()
