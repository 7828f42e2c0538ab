package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.SshGrant

// Asks the running server's app API to authorise a new phone's SSH key line.
// The caller connects over the returned [SshGrant].
internal class PairHubAddPhoneKeyRequest(private val hub: PairHub, private val s: Server, private val line: String) {

    /**
     * The key line goes to sshKey as given, along with the three values that hub.onServer
     * supplies.
     */
    suspend operator fun invoke(): AppResult<SshGrant> =
        hub.onServer(s) { a, k, pin -> hub.api.sshKey(a, k, line, pin) }
}
