package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// read back the summary JSON from the server
internal suspend fun readSummaryFile(
    wizard: Wizard,
    at: SshTo.Address,
    who: SshWho.Key,
): RunResult = wizard.c.ssh.run(
    SshCall(at, who, "cat /root/libreadmin-summary.json", timeoutMs = 20_000),
)
