package org.zalvotix.admin.app

import org.zalvotix.admin.domains.ZoneMake

// A failing order is an answer, not a crash: report Unavailable instead.
suspend fun DomainsHub.orderOrUnavailable(go: () -> ZoneMake, m: DnsMoveState): ZoneMake =
    try { go() } catch (e: Throwable) {
        // The caught exception is dropped; the message names only the host from m.hostId.
        ZoneMake.Unavailable(nameOf(m.hostId) + " would not take the order.", null)
    }
