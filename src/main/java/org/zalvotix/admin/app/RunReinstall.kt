package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider

/** Reinstall server [id] with the chosen key under a keep-alive hold, and record how it ended:
 *  DONE with the host's list read again through [hb], or FAILED with the host's words. */
internal suspend fun Wizard.runReinstall(hp: HostingProvider, hb: HostHub, id: String, k: KeyChoice) {
    val h = p.keepAlive.hold("Reinstalling $serverName", "Starting")
    // The hold is closed on every path, including failures.
    try {
        withContext(p.io) { runReinstall(hp, id, k, h) }
        reinstallPhase = Phase.DONE
        hb.loadRemote()
    } catch (failure: HostFailure) {
        reinstallPhase = Phase.FAILED
        reinstallMessage = failure.message.orEmpty().ifBlank { "${hp.name} did not reinstall the server." }
    } catch (e: Exception) {
        reinstallPhase = Phase.FAILED
        reinstallMessage = "Couldn't reach ${hp.name} (${e.message?.take(80)})."
    } finally {
        h.close()
    }
}

/** Reinstall server [id] with the chosen key, streaming each progress line into the wizard
 *  and onto the keep-alive [h].
 */
internal suspend fun Wizard.runReinstall(
        hp: HostingProvider, id: String, k: KeyChoice, h: KeepAlive.Hold) {
    // Each progress line goes to both the wizard and the hold, so they show the same text.
    hp.reinstall(id, k.line, { m -> reinstallMessage = m; h.update(m) }, waitMs, pollMs)
}
