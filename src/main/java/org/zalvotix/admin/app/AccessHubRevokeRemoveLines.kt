/*
 * Connects to the server over SSH with the key's secret as PEM and runs sh -s on the script
 * adopt.removeLines builds for body.
 */
package org.zalvotix.admin.app

import kotlin.collections.listOf
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * body goes in a one-element list because removeLines takes a list of lines.
 */
internal suspend fun AccessHub.revokeRemoveLines(s: Server, item: ServerKey, body: String): RunResult =
    c.ssh.run(
        SshCall(
            SshTo.OfServer(s),
            SshWho.Pem(item.secret),
            "sh -s",
            c.adopt.removeLines(listOf(body)),
            40_000,
        ),
    )
