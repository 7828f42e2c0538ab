package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshWho

/** One status run for [s] as [own]; null falls back to the mode-derived user — the read-only
 * user in read-only mode, the login user otherwise. */
suspend fun Controller.pollRunOwn(
    own: SshWho?, readOnly: Boolean, s: Server, remote: String, full: Boolean,
): RunResult {
    val who = own ?: if (readOnly) SshWho.ReadOnly else SshWho.Login
    // readOnly reaches the call unchanged, so an explicit own changes only the user, never the
    // mode.
    return ssh.run(pollStatusCallAs(s, remote, readOnly, this, full, who))
}
