/*
 * Runs the add script on a server over SSH, signing in with the given PEM key.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * sh -s makes the remote shell read its commands from input, which is add here.
 */
internal suspend fun AccessHub.enrolDeviceKeyRun(s: Server, pem: String, add: String): RunResult =
    c.ssh.run(
        SshCall(
            SshTo.OfServer(s),
            SshWho.Pem(pem),
            "sh -s",
            add,
            40_000,
        ),
    )
