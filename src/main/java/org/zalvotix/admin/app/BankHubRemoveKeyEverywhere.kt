/*
 * Builds a shell script with UsersHub.removeEverywhere from [body] and runs it on [s] over SSH as
 * [keep], returning the run result.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Remove [body] everywhere on [s], logged in as [keep]. */
internal suspend fun BankHub.removeKeyEverywhere(s: Server, keep: SshWho, body: String): RunResult {
    // The command is "sh -s", so the script goes to the remote shell as its input rather than as a
    // command-line argument.
    return c.ssh.run(SshCall(SshTo.OfServer(s), keep, "sh -s",
        UsersHub.removeEverywhere(body), 40_000))
}
