package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

/** Drive an unlock to the end, and never leave the typed secret behind. */
internal suspend fun Controller.runUnlock(server: Server, panel: UnlockPanel, secret: CharArray) {
    try {
        unlockFlow(server, panel, secret)
        p.log("unlock ${server.name}: finished (${panel.phase})")
    } catch (e: Exception) {
        // The message is cut to 160 characters so the log line stays bounded.
        val detail = e.message?.take(160)
        p.log("unlock ${server.name}: failed with ${e::class.simpleName}: $detail at ${e.stackTrace.take(5).joinToString(" < ")}")
        // Show the failure instead of leaving the panel waiting.
        panel.phase = UnlockPhase.FAILED
        panel.message = "Something went wrong (${e::class.simpleName}). Try again."
    } finally {
        // In the NEW_KEY phase the secret is still needed, so it is kept.
        if (panel.phase != UnlockPhase.NEW_KEY) {
            // Wipe through wipePending only when this buffer is still the pending one;
            // otherwise wipe just this buffer.
            if (pendingSecret === secret) wipePending() else secret.fill('\u0000')
        }
    }
}
