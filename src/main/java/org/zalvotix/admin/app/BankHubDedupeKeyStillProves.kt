package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

/**
 * Same check as keepStillProves; it does not change the server itself.
 */
internal suspend fun BankHub.dedupeKeyStillProves(s: Server, keep: SshWho): Boolean =
    proves(s, keep)
