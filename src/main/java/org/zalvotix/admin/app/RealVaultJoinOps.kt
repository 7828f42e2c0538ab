package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Production [VaultJoinOps]: runs the join and status scripts over ssh,
 *  feeding the script to `sh -s` as a secret rather than in the argv. */
class RealVaultJoinOps(private val c: Controller) : VaultJoinOps {

    private suspend fun ssh(s: Server, script: String, wait: Int,
                            onChunk: (String) -> Unit): Triple<Int, String, Boolean> {
        // Use the root target when root access is known to work.
        val exec = if (s.sshUser != "root" && c.caps.rootOk[s.id] == true)
            c.caps.rootTarget(s) else s
        val r = withContext(c.p.io) {
            // sh -s reads the script from stdin, which keeps its text out of the remote command
            // line.
            c.ssh.runSecret(
                SshCall(SshTo.OfServer(exec), c.bank.who(exec), "sh -s", null, wait),
                script.toCharArray(), onChunk)
        }
        // The flag is true on exit 255 or on a timeout, the same rule as the copy ops.
        return Triple(r.exit, r.out, r.exit == 255 || r.timedOut)
    }

    override suspend fun status(s: Server): Triple<Int, String, Boolean> =
        ssh(s, VaultJoinCli.statusScript(), 90_000) {}

    override suspend fun run(s: Server, onChunk: (String) -> Unit): Triple<Int, String, Boolean> =
        ssh(s, VaultJoinCli.joinScript(), 3_660_000, onChunk)
}
