/*
 * Runs the command revokeCommand builds from fp on the server over SSH, signing in with the key's
 * secret.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * The whole command is passed directly, so the call sends null as its input.
 */
internal suspend fun AccessHub.revokeRun(s: Server, item: ServerKey, fp: String): RunResult =
    c.ssh.run(
        SshCall(
            SshTo.OfServer(s),
            SshWho.Pem(item.secret),
            revokeCommand(fp),
            null,
            40_000,
        ),
    )
