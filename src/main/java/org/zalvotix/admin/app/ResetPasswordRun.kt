/*
 * Resets a password by running chpasswd over SSH, as root or through sudo -n. The command is built
 * as an SshCall with no stdin and a 30-second limit, and is handed to runSecret together with the
 * again chars.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

private class ResetPasswordRun(
    private val hub: UsersHub,
    private val root: Server,
    private val again: CharArray,
) {
    suspend operator fun invoke(): RunResult =
        hub.c.ssh.runSecret(
            SshCall(
                to = SshTo.OfServer(root),
                who = hub.c.bank.who(root),
                command = "if [ \"\$(id -u)\" = 0 ]; then chpasswd; " +
                    "else sudo -n chpasswd; fi && echo lp-pw-ok",
                stdin = null,
                timeoutMs = 30_000,
            ),
            again,
        )
}
