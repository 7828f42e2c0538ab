package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import kotlin.coroutines.cancellation.CancellationException

/** Run the restart flow and report any failure on the panel. */
internal suspend fun Controller.runRestart(server: Server, panel: RestartPanel, force: Boolean) {
    try {
        restartFlow(server, panel, force)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the exception's class name reaches the panel, not its message.
        fail(panel, "Something went wrong (${e::class.simpleName}).")
    }
}
