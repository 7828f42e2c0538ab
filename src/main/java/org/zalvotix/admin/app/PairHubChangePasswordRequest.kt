package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

// Change the admin password on the running server through its app API.
internal class PairHubChangePasswordRequest(
    private val hub: PairHub, private val s: Server,
    private val current: String, private val new: String,
) {
    /**
     * Both passwords are forwarded as given; nothing here compares or validates them locally.
     */
    suspend operator fun invoke(): AppResult<Unit> =
        hub.onServer(s) { a, k, pin -> hub.api.changePassword(a, k, current, new, pin) }
}
