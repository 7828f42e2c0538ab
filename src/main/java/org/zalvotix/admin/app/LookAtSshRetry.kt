package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server

/**
 * Waits half a second past the pause, clears the server's gate and checks it again; the retry mark
 * is cleared however that ends.
 */
suspend fun Controller.lookAtSshRetry(pause: Long, s: Server) {
    try {
        // delay counts milliseconds, so a pause of 1000 waits 1500 ms.
        delay(pause + 500)
        // If cancelled during the wait, the gate stays in place.
        gates.remove(s.id)
        checkNow(servers.firstOrNull { it.id == s.id } ?: s, quiet = true)
    } finally { sshRetryPending.remove(s.id) }
}
