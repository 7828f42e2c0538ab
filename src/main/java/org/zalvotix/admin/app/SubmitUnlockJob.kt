package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.unlock.UnlockPanel

/** Read the saved disk password and submit the typed secret with it. */
internal suspend fun Controller.submitUnlockJob(server: Server, panel: UnlockPanel, typed: String) {
    // Reading the saved secret suspends, so the open card may change meanwhile.
    val saved = secrets.get(SecretKind.DISK_PASSWORD, server.id)
    // If the card was closed while the saved secret was being read, stop here.
    if (unlockPanel !== panel) {
        p.log("unlock ${server.name}: the card was closed while LibreVault was asked")
        return
    }
    // Clear any earlier message before this attempt.
    panel.message = ""
    submitWith(server, panel, typed, saved)
}
