package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Runs the full look on the server's current entry (or the given one), logs a failure instead of
 * throwing it, and always clears the server's pending mark afterwards.
 */
suspend fun Controller.lookAtFullCheck(s: Server) {
    try {
        // A null message prints as "null"; longer messages are cut to 120 characters.
        runCatching { pollStatus(servers.firstOrNull { it.id == s.id } ?: s, force = true) }
            .onFailure { p.log("check ${s.name} the full look failed: ${it.javaClass.simpleName}: ${it.message?.take(120)}") }
    } finally { fullPending.remove(s.id) }
}
