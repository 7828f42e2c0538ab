package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

/** Check that [keep] still proves access to [s]. */
internal suspend fun BankHub.keepStillProves(s: Server, keep: SshWho): Boolean {
    // Only checks access with keep; nothing on the server is changed here.
    return proves(s, keep)
}
