package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.NewSshKey

/** Check that the new key [k] proves access to [s]. */
internal suspend fun BankHub.newKeyProves(s: Server, k: NewSshKey): Boolean =
    proves(s, SshWho.Pem(k.privatePem))
