package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Runs a pending change with the chosen items, records the outcome and rescans the server. */
suspend fun AdoptHub.confirmChange(
    ch: PendingChange,
    chosen: List<String>,
    s: Server,
) {
    // A null result means success; any exception becomes a FAILED message naming only its class.
    val err = try {
        ch.run(chosen)
    } catch (e: Exception) {
        "Something went wrong (${e::class.simpleName})."
    }
    if (err == null) {
        ch.phase = ChangePhase.DONE
        ch.message = "Done and checked."
    } else {
        ch.phase = ChangePhase.FAILED
        ch.message = err
    }
    // Refresh, then recompute.
    c.check(s)
    // Rescan only after success, using the server's entry after the check, and skip it if that
    // server is gone.
    if (ch.phase == ChangePhase.DONE) {
        c.servers.firstOrNull { it.id == s.id }?.let { scanNow(it) }
    }
}
