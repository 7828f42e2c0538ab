package org.zalvotix.admin.app

import kotlin.collections.listOf
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho

// upload the encryptor script and the public key to the server
internal suspend fun uploadScriptAndKey(
    wizard: Wizard,
    at: SshTo.Address,
    who: SshWho.Key,
    script: String,
    k: KeyChoice,
): RunResult = wizard.c.ssh.upload(
    SshCall(at, who, "", timeoutMs = 60_000),
    listOf(SshUpload("encrypt_server.sh", script), SshUpload("libreadmin-key.pub", "${k.line} libreadmin\n")),
)
