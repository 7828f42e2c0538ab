package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** The background ticker. A throw must not end the loop, so it logs and goes on. */
internal suspend fun Controller.reconnectLoop() {
    while (true) {
        // The first tick runs after one second; later ticks start at least a second apart.
        delay(1000)
        try {
            reconnectTick()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop can stop.
            throw e
        } catch (e: Throwable) {
            p.log("reconnect: failed, carrying on: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
        }
    }
}
