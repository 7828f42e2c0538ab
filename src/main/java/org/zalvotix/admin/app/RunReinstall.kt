package org.zalvotix.admin.app

import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.provider.HostingProvider

/** Reinstall server [id] with the chosen key, streaming each progress line into the wizard
 *  and onto the keep-alive [h].
 */
internal suspend fun Wizard.runReinstall(
        hp: HostingProvider, id: String, k: KeyChoice, h: KeepAlive.Hold) {
    // Each progress line goes to both the wizard and the hold, so they show the same text.
    hp.reinstall(id, k.line, { m -> reinstallMessage = m; h.update(m) }, waitMs, pollMs)
}
