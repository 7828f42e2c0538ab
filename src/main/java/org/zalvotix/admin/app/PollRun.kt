package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshWho

/** One status run for [s], made as the login user. */
suspend fun Controller.pollRun(s: Server, remote: String, readOnly: Boolean, full: Boolean): RunResult =
    ssh.run(pollStatusCallAs(s, remote, readOnly, this, full, SshWho.Login))
