package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Run a command on a server by logging in with its password. */
suspend fun Controller.runWithPassword(s: Server, password: CharArray, cmd: String): RunResult =
    ssh.run(SshCall(SshTo.OfServer(s), SshWho.Password(password), cmd, null, timeoutMs = 25_000))
