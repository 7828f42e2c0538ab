package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Run the key bank's dedupe script on [s], logged in as [keep]. */
internal suspend fun BankHub.runDedupeScript(s: Server, keep: SshWho): RunResult =
    c.ssh.run(SshCall(SshTo.OfServer(s), keep, "sh -s", KeyBank.DEDUPE, 40_000))
