package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Remove the old key line of [rm] from [s], logged in as [who]. */
internal suspend fun BankHub.removeOldKeyLine(
    s: Server, who: SshWho.Pem, rm: OldKeyRemoval,
): RunResult {
    // A one-item list, so only this removal's key line goes to removeLines.
    return c.ssh.run(SshCall(SshTo.OfServer(s), who, "sh -s",
        c.adopt.removeLines(listOf(rm.body)), 40_000))
}
