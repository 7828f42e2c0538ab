package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshWho

/** Runs the status call for [s] again, this time as [k]. */
suspend fun Controller.pollRunAgain(
    k: SshWho, s: Server, remote: String, readOnly: Boolean, full: Boolean,
): RunResult = ssh.run(pollStatusCallAs(s, remote, readOnly, this, full, k))
