package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Poll a computer that is being turned on: ask for the unlock once it waits
 * for one, and stop once it is online.
 */
internal suspend fun Controller.turnOn(server: Server) {
    try {
        // At most 40 checks, each after wakeCheckMs; if neither state appears, polling just stops.
        repeat(40) {
            delay(wakeCheckMs)
            checkNow(server, true)
            when (reach[server.id]) {
                Reach.WAITING_UNLOCK -> {
                    if (canOneTapUnlock(server)) oneTapUnlock(server) else openUnlock(server)
                    return
                }
                Reach.ONLINE -> return
                else -> {}
            }
        }
    } finally {
        // Runs on every exit: early return, exception or cancellation.
        starting.remove(server.id)
    }
}
