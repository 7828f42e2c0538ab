package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Runs the vault-move script over SSH; the third value is true for exit 255 or a timeout. */
class RealVaultMoveOps(private val c: Controller) : VaultMoveOps {
    override suspend fun run(
        s: Server, d: MoveDirection, onChunk: (String) -> Unit,
    ): Triple<Int, String, Boolean> {
        // Use the root target when the saved login isn't root but root access is confirmed; else the saved login.
        val target = if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s
        val script = VaultMoveCli.script(d)
        val res = withContext(c.p.io) {
            // The script goes to `sh -s` on stdin, not on the command line; 60 * 61_000 ms is a
            // 61-minute limit.
            c.ssh.runSecret(
                SshCall(SshTo.OfServer(target), c.bank.who(target), "sh -s", null, timeoutMs = 60 * 61_000),
                script.toCharArray(), onChunk,
            )
        }
        // Exit 255 is grouped with a timeout, apart from the script's own failures.
        return Triple(res.exit, res.out, res.exit == 255 || res.timedOut)
    }
}
