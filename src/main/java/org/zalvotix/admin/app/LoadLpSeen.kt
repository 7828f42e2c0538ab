package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Reads `$SSH_CLIENT` on the server, i.e. the address our ssh connection arrives from. */
internal class LoadLpSeen(private val blocksHub: BlocksHub, private val s: Server) {
    /**
     * The `${'$'}` escape stops Kotlin interpolation, so the server's shell expands SSH_CLIENT;
     * `sh -s` reads this script from stdin.
     */
    suspend fun invoke(): RunResult = blocksHub.c.ssh.run(SshCall(SshTo.OfServer(s), blocksHub.c.bank.who(s), "sh -s", """
echo "${'$'}SSH_CLIENT"
""".trimIndent() + "\n", 15000))
}
