package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Runs the [add] script on [server] as the login user: `sh -s` reads it
 *  from stdin, behind [SshCall]. */
suspend fun EnrollHub.addDeviceKeyRun(server: Server, add: String): RunResult =
    c.ssh.run(
        SshCall(SshTo.OfServer(server), SshWho.Login, "sh -s", add, 40_000),
    )
