package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// look before acting: count the crypto_LUKS volumes already listed by lsblk
internal suspend fun countLuksVolumes(
    wizard: Wizard,
    at: SshTo.Address,
    who: SshWho.Key,
): RunResult = wizard.c.ssh.run(
    SshCall(at, who, "lsblk -n -o FSTYPE | grep -c crypto_LUKS", timeoutMs = 25_000),
)
