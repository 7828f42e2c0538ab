package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// one quick call to check that the key and host are usable
internal suspend fun probeKeyLogin(
    wizard: Wizard,
    at: SshTo.Address,
    who: SshWho.Key,
): RunResult = wizard.c.ssh.run(
    SshCall(at, who, "echo LIBREADMIN_OK", timeoutMs = 25_000),
)
