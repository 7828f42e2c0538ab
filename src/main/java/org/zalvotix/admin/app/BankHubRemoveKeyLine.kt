package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Remove the key line [b] from [s], logged in as [login]. */
internal suspend fun BankHub.removeKeyLine(s: Server, login: SshWho, b: String): RunResult =
    c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s",
        c.adopt.removeLines(listOf(b)), 40_000))
