package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Runs the display-name script for [plan] over SSH against a freshly re-read copy of [server]. */
internal suspend fun SshNamesHub.runRename(server: Server, plan: RenamePlan): RunResult {
    // The `!!` throws if the server can no longer be re-read; the script always targets this
    // current copy, not the caller's.
    val current = fresh(server.id)!!
    return c.ssh.run(SshCall(
        to = SshTo.OfServer(current), who = SshWho.Login, command = "sh -s",
        stdin = SshNamesHub.displayNameScript(plan.newName), timeoutMs = 40_000,
    ))
}
